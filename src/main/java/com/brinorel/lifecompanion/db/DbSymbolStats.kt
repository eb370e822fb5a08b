/*
 * Holds one symbol's latest close, volume, market cap and performance figures as a data class.
 */
package com.brinorel.lifecompanion.db

data class DbSymbolStats(
    val symbol: String,
    val close: Double?,
    val volume: Double?,
    val marketcap: Double?,
    val performance7day: Double?,
    val performance21day: Double?,
    val performanceytd: Double?,
    val lastUpdated: Long
)
