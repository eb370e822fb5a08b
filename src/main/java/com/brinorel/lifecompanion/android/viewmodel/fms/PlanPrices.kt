/*
 * Holds default monthly and yearly prices for two plans, plus free trial and paid subscription
 * lengths in days.
 */
package com.brinorel.lifecompanion.android.viewmodel.fms

data class PlanPrices(
    val proMonthly: Double = 9.99,
    val proYearly: Double = 99.0,
    val advMonthly: Double = 24.99,
    val advYearly: Double = 249.0,
    val freeTrialDays: Int = 28,
    val paidSubscriptionDays: Int = 365,
)
