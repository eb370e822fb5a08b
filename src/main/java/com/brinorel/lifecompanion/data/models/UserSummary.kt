/*
 * Holds counts, text labels and money totals that kotlinx.serialization decodes from or encodes to
 * JSON.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes, leaving numbers at
 * zero and text empty; each SerialName gives that property's JSON key.
 */
@Serializable
data class UserSummary(
    @SerialName("trans_cnt") val transCnt: Int = 0,
    @SerialName("alert_cnt") val alertCnt: Int = 0,
    @SerialName("worstp") val worstP: String = "",
    @SerialName("bestp") val bestP: String = "",
    @SerialName("most_traded") val mostTraded: String = "",
    @SerialName("account_cnt") val accountCnt: Int = 0,
    @SerialName("net_worth") val netWorth: Double = 0.0,
    @SerialName("total_invested") val totalInvested: Double = 0.0,
    @SerialName("total_gain") val totalGain: Double = 0.0,
    @SerialName("monthly_return") val monthlyReturn: Double = 0.0,
    @SerialName("yearly_return") val yearlyReturn: Double = 0.0,
)
