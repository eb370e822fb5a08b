/*
 * Holds one ranked market row decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Symbol, market and rk have no defaults, so decoding fails when any is absent; the numeric fields
 * decode to null when their keys are missing.
 */
@Serializable
data class TopMoverRow(
    val symbol: String,
    val volume: Double? = null,
    val close: Double? = null,
    val marketcap: Double? = null,
    @SerialName("m_amount") val mAmount: Double? = null,
    @SerialName("price_changed") val priceChanged: Double? = null,
    @SerialName("price_pct") val pricePct: Double? = null,
    @SerialName("turnover_rate") val turnoverRate: Double? = null,
    val updated: String? = null,
    val market: String,
    val rk: Int,
    val name: String = ""
)
