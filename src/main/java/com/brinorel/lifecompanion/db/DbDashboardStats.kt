/*
 * Carries one user's dashboard figures as an immutable value with generated equality and copy.
 */
package com.brinorel.lifecompanion.db

/**
 * Only trialDaysLeft is nullable; isTrialActive is a Long, not a Boolean.
 */
data class DbDashboardStats(
    val userId: String,
    val totalBalance: Double,
    val monthlyReturn: Double,
    val yearlyReturn: Double,
    val activeAccounts: Long,
    val totalInvested: Double,
    val transCnt: Long,
    val alertCnt: Long,
    val bestPerformer: String,
    val worstPerformer: String,
    val mostTraded: String,
    val trialDaysLeft: Long?,
    val isTrialActive: Long,
    val lastUpdated: Long
)
