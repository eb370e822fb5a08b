package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Launches parallel sync coroutines for all registered repositories.
 */
private suspend fun CoroutineScope.launchRepositorySyncs(
    forceFullPull: Boolean,
    anyFailures: Ref.BooleanRef,
    errorMessage: Ref.ObjectRef<String?>
) {
    SyncManager.repositories.forEach { (name, repo) ->
        launch {
            try {
                repo.syncAll(forceFullPull)
                if (name == "chat_messages" || name == "discussion_topics") {
                    SupabaseConfig.refreshActivityCounts()
                }
            } catch (e: Exception) {
                // Cancellations propagate, except those whose message mentions Offline, which are
                // classified like other errors below.
                if (e is kotlinx.coroutines.CancellationException && e.message?.contains("Offline") != true) {
                    throw e
                }

                val isNetwork = SyncManager.isNetworkError(e)
                // Network errors take precedence; the auth check runs only otherwise.
                val isAuth = !isNetwork && SyncManager.isAuthError(e)

                when {
                    isNetwork -> {
                        println("DEBUG_SYNC [Manager]: Network error in $name: ${e.message}")
                        SyncManager._syncStatus.value = SyncManagerState.OFFLINE
                        SyncManager._lastError.value = "Server Unreachable"
                        SupabaseConfig.isSyncUserEnabled = false
                        // Cancelling the receiver scope also stops the sibling repository syncs.
                        this@launchRepositorySyncs.cancel("Offline confirmed", e)
                    }

                    isAuth -> {
                        println("DEBUG_SYNC [Manager]: Auth error in $name: ${e.message}")
                        // With no session left, only cancel; otherwise disable sync and expire the
                        // session first.
                        if (!SupabaseConfig.isAuthenticated) {
                            this@launchRepositorySyncs.cancel("Auth expired", e)
                        } else {
                            SupabaseConfig.isSyncUserEnabled = false
                            SupabaseConfig.expireSession()
                            this@launchRepositorySyncs.cancel("Auth expired", e)
                        }
                    }

                    else -> {
                        // Only other errors are recorded; with parallel failures, the last written
                        // message is kept.
                        anyFailures.element = true
                        errorMessage.element = e.message
                        println("DEBUG_SYNC [Manager]: Sync failed for $name: ${e.message}")
                    }
                }
            }
        }
    }
}
