/*
 * Groups three Double results named monthly, biweekly and weekly.
 */
package com.brinorel.lifecompanion.android.ui

data class LoanGridResult(
    val monthly: Double,
    val biweekly: Double,
    val weekly: Double
)
