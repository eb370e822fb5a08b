/*
 * Pairs a future value with a number of years, both as Double.
 */
package com.brinorel.lifecompanion.android.ui

data class RetirementResult(
    val futureValue: Double,
    val years: Double
)
