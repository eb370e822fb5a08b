package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.repository.SyncManager

/**
 * Observe sync state
 * Skipped while a data wipe is in progress.
 */
private suspend fun SettingsViewModel.observeSyncing() {
    // Values emitted during a wipe are dropped, not deferred; the next emission afterwards
    // applies.
    SyncManager.isSyncing.collect { syncing ->
        if (_uiState.value.isWipingData) return@collect
        _uiState.value = _uiState.value.copy(isSyncing = syncing)
    }
}
