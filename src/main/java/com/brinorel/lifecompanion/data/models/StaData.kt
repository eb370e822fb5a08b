/*
 * Holds one symbol's quote, signal and range values as a kotlinx.serialization model, mapping
 * snake_case keys such as buy_signal and year_high onto camelCase properties.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only symbol is required when decoding. Every other property defaults to null, so input that
 * lacks a key still decodes. The JSON key "open" maps to openPrice, and the other properties keep
 * their own names as keys.
 */
@Serializable
data class StaData(
    val symbol: String,
    val close: Double? = null,
    @SerialName("open") val openPrice: Double? = null,
    val high: Double? = null,
    val low: Double? = null,
    val volume: Double? = null,
    @SerialName("buy_signal") val buySignal: String? = null,
    @SerialName("buy_reason") val buyReason: String? = null,
    @SerialName("sell_signal") val sellSignal: String? = null,
    @SerialName("sell_reason") val sellReason: String? = null,
    @SerialName("max_gain") val maxGain: Double? = null,
    @SerialName("max_gain_reason") val maxGainReason: String? = null,
    @SerialName("adj_periods") val adjPeriods: String? = null,
    val f1: Int? = null,
    val f2: Int? = null,
    val f3: Int? = null,
    val f4: Int? = null,
    val f5: Int? = null,
    val f6: Int? = null,
    val f7: Int? = null,
    val f8: Int? = null,
    val f9: Int? = null,
    @SerialName("year_high") val yearHigh: Double? = null,
    @SerialName("year_low") val yearLow: Double? = null,
    val status: Int? = null,
    val exchange: String? = null,
    val updated: String? = null
)
