/*
 * Immutable per-user totals; all amounts are non-null Doubles, and lastUpdated is a Long.
 */
package com.brinorel.lifecompanion.db

data class DbPortfolioSummary(
    val userId: String,
    val cashValue: Double,
    val securityValue: Double,
    val totalGain: Double,
    val totalInvested: Double,
    val lastUpdated: Long,
)
