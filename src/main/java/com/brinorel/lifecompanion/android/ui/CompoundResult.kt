/*
 * Groups four Double results named annually, semi, quarterly and monthly.
 */
package com.brinorel.lifecompanion.android.ui

data class CompoundResult(
    val annually: Double,
    val semi: Double,
    val quarterly: Double,
    val monthly: Double
)
