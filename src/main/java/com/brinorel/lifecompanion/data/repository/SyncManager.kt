package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object SyncManager {

    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var syncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var realtimeJob: Job? = null
    private var settingsJob: Job? = null
    private var isStarted = false
    
    private val repositories = mutableMapOf<String, BaseRepository<*, *>>()
    private val syncMutex = Mutex()

    private val _isTransitioning = MutableStateFlow(false)
    val isTransitioning: StateFlow<Boolean> = _isTransitioning.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _syncStatus = MutableStateFlow(SyncManagerState.IDLE)
    val syncStatus: StateFlow<SyncManagerState> = _syncStatus.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    // Track last enabled state for startup logic
    private var lastEnabledState = SupabaseConfig.isSyncUserEnabled

    const val FREQ_HOURLY = "Hourly"
    const val FREQ_DAILY = "Daily"
    const val FREQ_WEEKLY = "Weekly"
    const val FREQ_REALTIME = "Real-time"

    fun registerRepository(name: String, repository: BaseRepository<*, *>) {
        // Registering the same name again replaces the earlier repository.
        repositories[name] = repository
    }

    fun start() {
        // Repeated calls do nothing until stop() clears the flag.
        if (isStarted) return
        isStarted = true
        println("DEBUG_SYNC [Manager]: Starting SyncManager...")
        
        // Start high-level observers
        observeSettingsAndAuth()
    }

    suspend fun stop() {
        isStarted = false
        // cancelChildren, unlike cancel, keeps the scopes usable so start() can run again.
        syncScope.coroutineContext.cancelChildren()
        settingsJob?.cancel()
        realtimeJob?.cancel()
        
        try {
            // Waiting for the lock lets a cancelled sync finish its own status updates before
            // these values are set.
            syncMutex.withLock {
                _isSyncing.value = false
                // If we are stopping while offline, don't overwrite status
                if (_syncStatus.value != SyncManagerState.OFFLINE) {
                    _syncStatus.value = SyncManagerState.IDLE
                }
            }
        } catch (e: Exception) {
            // Make sure the syncing flag is cleared even if locking fails
            _isSyncing.value = false
        }
        
        settingsJob = null
    }

    fun setTransitioning(value: Boolean) {
        _isTransitioning.value = value
        if (value) {
            // When transitioning starts, stop current sync jobs immediately
            syncScope.coroutineContext.cancelChildren()
            _isSyncing.value = false
            _syncStatus.value = SyncManagerState.IDLE
        } else {
            // When transitioning ends, restart the sync loop if the manager is running
            if (isStarted) {
                restartSyncJob(forceFirstSyncFull = false)
            }
            // Trigger a settings sync check once things stabilize
            SupabaseConfig.notifySettingsChanged()
        }
    }

    private fun observeSettingsAndAuth() {
        settingsJob?.cancel()
        settingsJob = mainScope.launch {
            combine(
                SupabaseConfig.syncSettingsFlow,
                SupabaseConfig.currentUserFlow
            ) { _, _ -> }.collectLatest {
                val isNowEnabled = SupabaseConfig.isSyncUserEnabled
                // True only on a false-to-true change. If sync was already enabled when this
                // object loaded, startup does not force a full pull.
                val becameEnabled = isNowEnabled && !lastEnabledState
                lastEnabledState = isNowEnabled

                setupRealtimeListeners(isNowEnabled)
                
                // If it was just turned on, do a FULL pull to catch everything.
                restartSyncJob(forceFirstSyncFull = becameEnabled)
                
                if (becameEnabled) {
                    // The export takes syncMutex, so it waits for any global sync already holding
                    // the lock.
                    mainScope.launch {
                       syncMutex.withLock {
                          checkAndAutoExport()
                       }
                    }
                }
            }
        }
    }

    private fun setupRealtimeListeners(enabled: Boolean) {
        realtimeJob?.cancel()
        if (!enabled) return
        
        realtimeJob = mainScope.launch {
            // A new user id cancels the previous user's channel. A null user leaves no listener
            // running.
            SupabaseConfig.currentUserFlow.collectLatest { userId ->
                if (userId == null) return@collectLatest

                // Observe Planner Instances
                launch {
                    SupabaseConfig.supabase.channel("planner_inst_$userId")
                        .postgresChangeFlow<PostgresAction>(schema = "public") {
                            filter = io.github.jan.supabase.postgrest.query.filter.FilterOperation("user_id", io.github.jan.supabase.postgrest.query.filter.FilterOperator.EQ, userId)
                        }.onEach { if (it !is PostgresAction.Select) SyncScheduler.scheduleSync("planner_instances") }
                        .launchIn(this)
                }
            }
        }
    }

    private fun restartSyncJob(forceFirstSyncFull: Boolean) {
        // No loop is started during a transition. setTransitioning(false) restarts it afterwards.
        if (_isTransitioning.value) return
        
        // Cancelling the previous loop first ensures that only one periodic loop ever runs.
        syncScope.coroutineContext.cancelChildren()
        
        if (!SupabaseConfig.isSyncUserEnabled) {
            return
    }

        syncScope.launch {
            // Run first sync immediately
            performGlobalSync("Initial", forceFullPull = forceFirstSyncFull)
            
            // In real-time mode only this first sync runs. After that, updates come from the
            // realtime listeners.
            if (SupabaseConfig.syncFrequency == FREQ_REALTIME) return@launch

            while (true) {
                val interval = getSyncInterval()
                delay(interval)

                // Real-time mode relies on the realtime listeners instead of polling
                if (SupabaseConfig.syncFrequency == FREQ_REALTIME) break
                
                performGlobalSync("Periodic", forceFullPull = false)
            }
        }
    }

    private suspend fun performGlobalSync(trigger: String, forceFullPull: Boolean) {
        if (_isTransitioning.value) return // BLOCK all sync activity during transitions
        if (!SupabaseConfig.isSyncUserEnabled) return

        // Try to restore an inactive session before any network calls
        if (!SupabaseConfig.isAuthenticated && SupabaseConfig.persistedUserId != null) {
            println("DEBUG_SYNC [Manager]: Session inactive. Attempting background refresh...")
            SupabaseConfig.refreshAndCheckAuth()
        }

        syncMutex.withLock {
            // Transitioning or disabling may have happened while this call waited for the lock.
            if (_isTransitioning.value) return@withLock // Double check inside lock
            if (!SupabaseConfig.isSyncUserEnabled) return@withLock // Double check inside lock

            println("DEBUG_SYNC [Manager]: Starting Global Sync ($trigger)...")
            _isSyncing.value = true
            _syncStatus.value = SyncManagerState.SYNCING
            
            var anyFailures = false
            var errorMessage: String? = null

            try {
                // coroutineScope waits for every repository. Each launch catches its own errors,
                // so one failing repository does not cancel the others.
                coroutineScope {
                    // Sync each repository
                    repositories.forEach { (name, raw) ->
                        @Suppress("UNCHECKED_CAST")
                        val repo = raw as BaseRepository<Any, Any>
                        launch {
                            try {
                                println("DEBUG_SYNC [Manager]: Syncing $name...")
                                repo.sync(forceFull = forceFullPull)
                            } catch (e: Exception) {
                                // Cancellation must be rethrown here, or the catch below would
                                // swallow it and a cancelled sync would carry on as a failed one.
                                if (e is kotlinx.coroutines.CancellationException) throw e
                                
                                // Auth errors are checked before network errors, so a message
                                // containing both "401" and "http ... fail" counts as auth.
                                // Auth-only failures leave anyFailures false, so the run can still
                                // end in SUCCESS.
                                if (isAuthError(e)) {
                                    // Don't throw — just skip this repo
                                    println("DEBUG_SYNC [Manager]: JWT Error during $name sync, skipping...")
                                } 
                                else if (isNetworkError(e)) {
                                    println("DEBUG_SYNC [Manager]: Network error during $name sync: ${e.message}")
                                    // Children run in parallel, so errorMessage keeps whichever
                                    // failing repository wrote last.
                                    anyFailures = true
                                    errorMessage = e.message
                                } 
                                else {
                                    println("DEBUG_SYNC [Manager]: Error in $name: ${e.message}")
                                    anyFailures = true
                                    errorMessage = e.message
                                }
                            }
                        }
                    }
                }
                
                if (anyFailures) {
                    _lastError.value = errorMessage ?: "Sync failed"
                    _syncStatus.value = SyncManagerState.IDLE
                } else {
                    // Only set to SUCCESS if we aren't currently OFFLINE
                    if (_syncStatus.value != SyncManagerState.OFFLINE) {
                        println("DEBUG_SYNC [Manager]: Global Sync SUCCESS.")
                        _syncStatus.value = SyncManagerState.SUCCESS
                        _lastError.value = null
                        // Cleanup runs in mainScope, outside the mutex, so a later cancelChildren
                        // on syncScope cannot cut it short.
                        mainScope.launch { runSuccessCleanup() }
                    }
                }
            } catch (e: Exception) {
                // This is reached when the whole scope is cancelled, for example by cancelChildren
                // on syncScope. The status returns to IDLE but lastError is left untouched.
                if (e is kotlinx.coroutines.CancellationException) {
                    println("DEBUG_SYNC [Manager]: Global Sync CANCELLED: ${e.message}")
                    if (_syncStatus.value != SyncManagerState.OFFLINE) {
                        _syncStatus.value = SyncManagerState.IDLE
                    }
                    return@withLock
                }
                
                println("DEBUG_SYNC [Manager]: Global Sync FATAL ERROR: ${e.message}")
                _lastError.value = e.message ?: "Sync failed"
                _syncStatus.value = SyncManagerState.IDLE
            } finally {
                _isSyncing.value = false
            }
        }
    }

    fun resetStatus() {
        // Only OFFLINE is cleared. SUCCESS and SYNCING are left as they are.
        if (_syncStatus.value == SyncManagerState.OFFLINE) {
            _syncStatus.value = SyncManagerState.IDLE
        }
    }

    private fun isNetworkError(e: Throwable): Boolean {
        // A null message becomes "" and matches none of the substrings.
        val msg = e.message?.lowercase() ?: ""
        return msg.contains("timeout") || 
               msg.contains("connect") || 
               msg.contains("unreachable") || 
               msg.contains("no address") ||
               msg.contains("failed to connect") ||
               msg.contains("dns") ||
               msg.contains("host") ||
               msg.contains("socket") ||
               msg.contains("broken pipe") ||
               msg.contains("connection reset") || 
               msg.contains("network") ||
               msg.contains("http") && msg.contains("fail") ||
               msg.contains("502") || // Bad Gateway
               msg.contains("503") || // Service Unavailable
               msg.contains("504") || // Gateway Timeout
               (e is kotlinx.coroutines.CancellationException && (
                   e.message?.contains("timed out", ignoreCase = true) == true ||
                   e.message?.contains("Offline", ignoreCase = true) == true
               ))
    }

    private fun isAuthError(e: Throwable): Boolean {
        val msg = e.message?.lowercase() ?: ""
        return msg.contains("401") || 
               msg.contains("unauthorized") || 
               msg.contains("invalid_token") ||
               msg.contains("expired") ||
               msg.contains("invalid claim")
    }

    private fun getSyncInterval(): Long {
        return when (SupabaseConfig.syncFrequency) {
            // Daily is 24 × 60 × 60 × 1000 = 86,400,000 ms. Any frequency not listed falls back to
            // 60,000 ms, one minute.
            FREQ_DAILY -> 24 * 60 * 60 * 1000L
            FREQ_WEEKLY -> 7 * 24 * 60 * 60 * 1000L
            FREQ_HOURLY -> 60 * 60 * 1000L
            else -> 60 * 1000L
        }
    }

    fun syncNow() {
        println("DEBUG_SYNC [Manager]: Manual sync requested.")
        if (!SupabaseConfig.isSyncUserEnabled) {
            // A manual sync also turns the user's sync setting on.
            SupabaseConfig.isSyncUserEnabled = true
        }
        syncScope.launch {
            performGlobalSync("Manual", forceFullPull = false)
        }
    }

    suspend fun syncRepository(name: String, forceFullPull: Boolean = false) {
        // Unknown names are ignored.
        val repo = repositories[name] ?: return
        if (_isTransitioning.value) return
        if (!SupabaseConfig.isSyncUserEnabled) return
        
        // Launch within syncScope to return immediately
        syncScope.launch {
            try {
                repo.sync(forceFull = forceFullPull)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                if (isAuthError(e)) throw e
                println("DEBUG_SYNC [Manager]: Individual sync error in $name: ${e.message}")
            }
        }
    }
}
