/*
 * Immutable portfolio screen state: holdings, per-key sparkline series, value totals, an optional
 * error and display settings; updates replace it through data-class copy.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.Holding

data class PortfolioUiState(
    val isLoading: Boolean = false,
    val holdings: List<Holding> = emptyList(),
    val sparklineMap: Map<String, List<Double>> = emptyMap(),
    val cashValue: Double = 0.0,
    val securityValue: Double = 0.0,
    val totalGain: Double = 0.0,
    val totalInvested: Double = 0.0,
    val errorMessage: String? = null,
    val currency: String = "USD",
    val language: String = "English"
)
