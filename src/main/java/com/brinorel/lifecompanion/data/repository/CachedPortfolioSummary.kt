/*
 * Groups portfolio cash, security value, gain and invested total into one immutable value.
 */
package com.brinorel.lifecompanion.data.repository

data class CachedPortfolioSummary(
    val cashValue: Double,
    val securityValue: Double,
    val totalGain: Double,
    val totalInvested: Double,
)
