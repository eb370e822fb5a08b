/*
 * Holds a future value with its total contributions and total interest.
 */
package com.brinorel.lifecompanion.android.ui

data class SavingsResult(
    val futureValue: Double,
    val totalContributions: Double,
    val totalInterest: Double
)
