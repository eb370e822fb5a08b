/*
 * Holds one dated closing value for a benchmark symbol.
 */
package com.brinorel.lifecompanion.db

data class DbBenchmarkHistory(
    val symbol: String,
    val edate: String,
    val close: Double,
)
