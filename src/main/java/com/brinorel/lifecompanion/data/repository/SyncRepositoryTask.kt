package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.sync.withLock

internal suspend fun syncRepositoryTask(name: String, repo: BaseRepository<*, *>, forceFullPull: Boolean) {
    // Holding syncMutex runs one repository sync at a time, whatever the name.
    SyncManager.syncMutex.withLock {
        try {
            // While transitioning or with user sync off, the call returns silently and no status
            // changes.
            if (!SyncManager._isTransitioning.value && SupabaseConfig.isSyncUserEnabled) {
                println("DEBUG_SYNC [Manager]: Starting repository sync for $name...")
                repo.syncAll(forceFullPull)
                // Chat and discussion syncs change the activity counts.
                if (name == "chat_messages" || name == "discussion_topics") {
                    SupabaseConfig.refreshActivityCounts()
                }
                println("DEBUG_SYNC [Manager]: Repository sync SUCCESS for $name.")
            }
        } catch (e: Exception) {
            // A network error marks the manager OFFLINE and turns user sync off, so later calls
            // skip until it is switched back on. Other failures are only logged.
            if (SyncManager.isNetworkError(e)) {
                SyncManager._syncStatus.value = SyncManagerState.OFFLINE
                SyncManager._lastError.value = "Server Unreachable"
                SupabaseConfig.isSyncUserEnabled = false
            } else {
                println("DEBUG_SYNC [Manager]: Sync failed for $name: ${e.message}")
            }
        }
    }
}
