/*
 * Holds one immutable snapshot of what a dashboard screen shows: balances, returns, counts,
 * performer names, market data, exchange rates, trial status, an error and display preferences. As
 * a data class it is changed through copy(), and since every field has a default,
 * DashboardUiState() alone is a valid starting state.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.MarketData

/**
 * Numbers default to zero and text to empty strings, but trialDaysLeft and error default to null,
 * so an absent value stays distinct from zero or empty; exchangeRates reaches each Double rate
 * through two String keys.
 */
data class DashboardUiState(
    val loading:         Boolean        = false,
    val totalBalance:    Double         = 0.0,
    val monthlyReturn:   Double         = 0.0,
    val yearlyReturn:    Double         = 0.0,
    val activeAccounts:  Int            = 0,
    val totalInvested:   Double         = 0.0,
    val transCnt:        Int            = 0,
    val alertCnt:        Int            = 0,
    val bestPerformer:   String         = "",
    val worstPerformer:  String         = "",
    val mostTraded:      String         = "",
    val marketData:      List<MarketData> = emptyList(),
    val exchangeRates:   Map<String, Map<String, Double>> = emptyMap(),
    val ratesLastUpdated: String        = "",
    val ratesSource:     String         = "",
    val trialDaysLeft:   Int?           = null,
    val isTrialActive:   Boolean        = false,
    val error:           String?        = null,
    val defaultCurrency: String         = "USD",
    val language:        String         = "English"
)
