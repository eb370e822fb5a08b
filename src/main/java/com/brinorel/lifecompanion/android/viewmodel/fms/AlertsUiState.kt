/*
 * Holds one immutable snapshot of the alerts screen: a loading flag, the alerts, StaData signals,
 * FmsCode lists grouped by string key, a signals toggle and an optional error.
 */
package com.brinorel.lifecompanion.android.viewmodel.fms

import com.brinorel.lifecompanion.data.models.FmsAlert
import com.brinorel.lifecompanion.data.models.FmsCode
import com.brinorel.lifecompanion.data.models.StaData

/**
 * All defaults give an idle, empty state with signals off and no error.
 */
data class AlertsUiState(
    val isLoading: Boolean = false,
    val alerts: List<FmsAlert> = emptyList(),
    val signals: List<StaData> = emptyList(),
    val codes: Map<String, List<FmsCode>> = emptyMap(),
    val signalsEnabled: Boolean = false,
    val error: String? = null
)
