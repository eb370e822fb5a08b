/*
 * Serializable record for one position, holding its symbol, quantity, prices, gain, settle date
 * and account details, with snake_case input keys mapped to camelCase properties.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only close, pct and longName have null defaults and may be absent when decoding; if any other
 * field is missing, decoding fails.
 */
@Serializable
data class Holding(
    val symbol: String,
    val quantity: Double,
    @SerialName("book_price") val bookPrice: Double,
    val price: Double,
    val close: Double? = null,
    val gain: Double,
    val pct: Double? = null,
    @SerialName("settle_date") val settleDate: String,
    @SerialName("account_name") val accountName: String,
    val type: String,
    @SerialName("asset_type") val assetType: String,
    @SerialName("long_name") val longName: String? = null
)
