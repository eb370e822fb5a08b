package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.repository.SyncManager

/**
 * Observe sync status
 * Skipped while a data wipe is in progress.
 */
private suspend fun SettingsViewModel.observeSyncStatus() {
    // Statuses emitted mid-wipe are discarded; syncStatus keeps its old value until the next
    // emission.
    SyncManager.syncStatus.collect { status ->
        if (_uiState.value.isWipingData) return@collect
        _uiState.value = _uiState.value.copy(syncStatus = status)
    }
}
