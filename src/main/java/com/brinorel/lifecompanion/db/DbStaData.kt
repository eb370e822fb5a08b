/*
 * Holds one per-symbol row as an immutable data class, pairing price, range and volume figures
 * with buy and sell signal text and the reason for each.
 */
package com.brinorel.lifecompanion.db

/**
 * Only symbol, isSignal and lastUpdated are non-null, so every other column may be absent.
 */
data class DbStaData(
    val symbol: String,
    val close: Double?,
    val open_: Double?,
    val buySignal: String?,
    val buyReason: String?,
    val sellSignal: String?,
    val sellReason: String?,
    val maxGain: Double?,
    val maxGainReason: String?,
    val adjPeriods: String?,
    val f1: Long?,
    val f2: Long?,
    val f3: Long?,
    val f4: Long?,
    val f5: Long?,
    val f6: Long?,
    val f7: Long?,
    val f8: Long?,
    val f9: Long?,
    val high: Double?,
    val low: Double?,
    val volume: Double?,
    val yearHigh: Double?,
    val yearLow: Double?,
    val status: Long?,
    val exchange: String?,
    val updated: String?,
    val isSignal: Long,
    val lastUpdated: Long
)
