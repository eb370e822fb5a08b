package com.brinorel.lifecompanion.utils

import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.SyncManagerState

actual suspend fun SupabaseConfig.collectSyncStatus() {
    // Starts as null, so a first OFFLINE emission still counts as entering offline.
    var lastStatus: SyncManagerState? = null
    SyncManager.syncStatus.collect { status ->
        // Entering offline mode resets the "offline seen" flag
        if (status == SyncManagerState.OFFLINE && lastStatus != SyncManagerState.OFFLINE) {
            _offlineSeen.value = false
            // Stored as well, so the reset survives a restart.
            settings.putBoolean("offline_seen", false)
        }
        lastStatus = status
    }
}
