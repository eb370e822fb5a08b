package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.repository.SyncManager
import kotlinx.coroutines.CoroutineScope

internal class LastErrorObserver(private val viewModel: SettingsViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        SyncManager.lastError.collect { error ->
            // Only show errors if we're not wiping data
            if (!viewModel._uiState.value.isWipingData) {
                // Errors emitted during a wipe are dropped, not deferred; they are not shown when
                // the wipe ends.
                viewModel._uiState.value = viewModel._uiState.value.copy(
                    syncError = error
                )
            }
        }
    }
}
