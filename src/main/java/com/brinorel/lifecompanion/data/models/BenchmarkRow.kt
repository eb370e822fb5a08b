/*
 * Describes one serializable benchmark quote row, mapping snake_case keys such as year_high onto
 * Kotlin properties.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent label or lastClose decodes as null, and an absent rank becomes 999.
 */
@Serializable
data class BenchmarkRow(
    val symbol: String,
    val label: String? = null,
    val edate: String,
    val close: Double,
    @SerialName("last_close") val lastClose: Double? = null,
    @SerialName("year_high") val yearHigh: Double,
    @SerialName("year_low") val yearLow: Double,
    val rank: Int = 999,
)
