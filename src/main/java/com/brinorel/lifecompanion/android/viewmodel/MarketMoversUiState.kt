/*
 * Holds one snapshot of the market movers screen. Lists default to empty, error and usage status
 * to null, and loading to false.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.FeatureUsageStatus
import com.brinorel.lifecompanion.data.models.TopMoverRow

data class MarketMoversUiState(
    val loading: Boolean = false,
    val topBuy: List<TopMoverRow> = emptyList(),
    val topSell: List<TopMoverRow> = emptyList(),
    val error: String? = null,
    val usageStatus: FeatureUsageStatus? = null
)
