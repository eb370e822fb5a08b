package com.brinorel.lifecompanion.db

/**
 * Close price of a symbol on a given trading date.
 */
data class DbSparklineData(
    val symbol: String,
    val tdate: String,
    val close: Double?,
)
