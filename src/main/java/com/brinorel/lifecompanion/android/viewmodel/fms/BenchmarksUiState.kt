package com.brinorel.lifecompanion.android.viewmodel.fms

import com.brinorel.lifecompanion.data.models.BenchmarkData
import com.brinorel.lifecompanion.data.models.BenchmarkRow
import com.brinorel.lifecompanion.data.models.FeatureUsageStatus

// ─── UI State ────────────────────────────────────────────────

data class BenchmarksUiState(
    val loading: Boolean = false,
    val benchmarks: List<BenchmarkRow> = emptyList(),
    val sparklines: Map<String, List<Double>> = emptyMap(),
    val selectedSymbol: String? = null,
    val chartData: List<BenchmarkData> = emptyList(),
    val chartLoading: Boolean = false,
    val language: String = "English",
    val error: String? = null,
    val usageStatus: FeatureUsageStatus? = null,
)
