/*
 * Serializable record of symbol, edate and close price; decoding fails when any field is missing.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkData(
    val symbol: String,
    val edate: String,
    val close: Double
)
