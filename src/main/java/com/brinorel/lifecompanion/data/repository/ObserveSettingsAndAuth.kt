package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart

/**
 * Observes changes in settings or authentication and manages the sync lifecycle.
 */
private suspend fun observeSettingsAndAuth() {
    // onStart makes combine emit as soon as auth has a value, instead of waiting for a first
    // settings change.
    combine(
        SupabaseConfig.syncSettingsChanged.onStart { emit(Unit) },
        SupabaseConfig.authFlow
    ) { _, authenticated -> authenticated }
        .collectLatest { authenticated ->
            if (SyncManager._isTransitioning.value) return@collectLatest

            val currentEnabled = SupabaseConfig.isSyncUserEnabled
            println("DEBUG_SYNC [Manager]: Settings/Auth changed. Auth=$authenticated, Enabled=$currentEnabled")

            if (!currentEnabled) {
                println("DEBUG_SYNC [Manager]: Stopping background sync loop.")
                // cancelChildren stops running sync jobs but leaves the scope usable for a later
                // restart.
                SyncManager.syncScope.coroutineContext.cancelChildren()
                SyncManager._isSyncing.value = false
                // OFFLINE is kept so that disabling sync does not hide an unreachable server.
                if (SyncManager._syncStatus.value != SyncManagerState.OFFLINE) {
                    SyncManager._syncStatus.value = SyncManagerState.IDLE
                }
                SyncManager.lastEnabledState = currentEnabled
                return@collectLatest
            } else if (currentEnabled && !SyncManager.lastEnabledState && SyncManager._syncStatus.value == SyncManagerState.OFFLINE) {
                SyncManager._syncStatus.value = SyncManagerState.IDLE
            }

            // Must be read before lastEnabledState is updated below.
            val justEnabled = currentEnabled && !SyncManager.lastEnabledState
            SyncManager.lastEnabledState = currentEnabled
            SyncManager._lastError.value = null

            SyncManager.restartSyncJob(justEnabled)
            SyncManager.setupRealtimeListeners(authenticated && currentEnabled)
        }
}
