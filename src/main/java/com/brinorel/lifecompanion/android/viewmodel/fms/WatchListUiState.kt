/*
 * Holds one immutable snapshot of the watch list screen; as a data class it changes only through
 * copy, and its defaults describe an idle, empty screen with no error or usage status.
 */
package com.brinorel.lifecompanion.android.viewmodel.fms

import com.brinorel.lifecompanion.data.models.FeatureUsageStatus
import com.brinorel.lifecompanion.data.models.StaData
import com.brinorel.lifecompanion.data.models.SymbolStats
import com.brinorel.lifecompanion.data.models.WatchListItem
import com.brinorel.lifecompanion.data.models.WatchListType

/**
 * The filtered stats and StaData lists are separate fields, so nothing here ties their order or
 * length to watchlist.
 */
data class WatchListUiState(
    val isLoading: Boolean = false,
    val types: List<WatchListType> = emptyList(),
    val watchlist: List<WatchListItem> = emptyList(),
    val filteredWatchlistStats: List<SymbolStats> = emptyList(),
    val filteredWatchlistStaData: List<StaData> = emptyList(),
    val sparklineData: Map<String, List<Double>> = emptyMap(),
    val selectedTypeCode: String = "",
    val currentLanguage: String = "English",
    val error: String? = null,
    val usageStatus: FeatureUsageStatus? = null,
)
