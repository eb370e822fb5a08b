/*
 * Bundles balances, returns, account count and a UserSummary into one immutable value.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.UserSummary

data class CachedStats(
    val totalBalance: Double,
    val monthlyReturn: Double,
    val yearlyReturn: Double,
    val activeAccounts: Int,
    val totalInvested: Double,
    val summary: UserSummary,
    val trialDaysLeft: Int? = null,
    val isTrialActive: Boolean = false,
)
