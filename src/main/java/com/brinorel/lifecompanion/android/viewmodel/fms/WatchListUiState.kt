package com.brinorel.lifecompanion.android.viewmodel.fms

import com.brinorel.lifecompanion.data.models.FeatureUsageStatus
import com.brinorel.lifecompanion.data.models.StaData
import com.brinorel.lifecompanion.data.models.SymbolStats
import com.brinorel.lifecompanion.data.models.WatchListItem
import com.brinorel.lifecompanion.data.models.WatchListType

/**
 * selectedTypeCode starts empty, so no watch-list type is chosen until one is set. Every list and
 * map defaults to empty, so the screen can render before data arrives.
 */
data class WatchListUiState(
    val loading: Boolean = false,
    val types: List<WatchListType> = emptyList(),
    val watchlist: List<WatchListItem> = emptyList(),
    val symbolStats: List<SymbolStats> = emptyList(),
    val staData: List<StaData> = emptyList(),
    val sparklines: Map<String, List<Double>> = emptyMap(),
    val selectedTypeCode: String = "",
    val language: String = "English",
    val error: String? = null,
    val usageStatus: FeatureUsageStatus? = null,
)
