package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.restartSyncJob(forceFirstSyncFull: Boolean) {
        // Short pause before the first sync cycle.
        delay(2000)
        // Stays true only for the first pass, even if that pass skipped syncing.
        var loop = true
        while (isActive) {
            val stillEnabled = SupabaseConfig.isSyncUserEnabled
            if (!SyncManager._isTransitioning.value && stillEnabled) {
                // Only the first cycle may force a full sync.
                SyncManager.performGlobalSync(
                    "Background",
                    loop && forceFirstSyncFull
                )
            }
            // Checked after the sync attempt, so disabling stops the loop without waiting another
            // interval.
            if (!stillEnabled) break
            loop = false
            delay(SyncManager.syncInterval)
        }
    }
