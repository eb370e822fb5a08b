/*
 * Holds an account's balance figures decoded from JSON, with two snake_case keys mapped onto
 * camelCase properties.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the JSON decode to an empty id or zero
 * amounts.
 */
@Serializable
data class FmsBalance(
    @SerialName("account_id") val accountId: String = "",
    val equity: Long = 0,
    val security: Long = 0,
    val investment: Long = 0,
    val cash: Long = 0,
    @SerialName("gain_my") val gainMy: Double = 0.0,
)
