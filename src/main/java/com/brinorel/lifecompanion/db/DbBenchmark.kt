package com.brinorel.lifecompanion.db

/** Market index snapshot with yearly high/low. */
data class DbBenchmark(
    val symbol: String,
    val label: String?,
    val edate: String,
    val close: Double,
    val lastClose: Double?,
    val yearHigh: Double,
    val yearLow: Double,
    val rank: Long,
    val language: String,
)
