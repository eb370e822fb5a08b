/*
 * Keeps registered repositories in step with Supabase, both on a timer and on demand, and
 * publishes progress through state flows. start() launches an observer that combines the
 * settings-change signal with the auth flow, and each emission restarts the periodic loop in
 * syncScope and the realtime listeners in mainScope. Global and single-repository syncs share one
 * mutex, so only one runs at a time. Failures are sorted into network, auth or other by their
 * message text, and network failures switch sync off and mark the manager OFFLINE. While the
 * transitioning flag is set, every sync path returns early.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object SyncManager {

    /**
     * Never replaced; it hosts the observer, the realtime listeners and the SUCCESS-to-IDLE reset,
     * so cancelling sync work does not touch them.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the periodic loop and the on-demand tasks. Only its children are ever cancelled, so
     * the scope itself stays usable for later launches.
     */
    private var syncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var realtimeJob: Job? = null
    private var settingsJob: Job? = null
    /**
     * Makes start() a no-op until stop() clears it; the transitioning setter also reads it to
     * decide whether to restart the loop.
     */
    private var isStarted = false
    
    /**
     * Keys are table names. They serve as the realtime table filter and are matched against
     * "chat_messages" and "discussion_topics". Registering the same name again replaces the
     * earlier repository.
     */
    private val repositories = mutableMapOf<String, BaseRepository<*, *>>()
    /**
     * Serialises performGlobalSync and syncRepositoryTask, so a realtime-triggered sync queues
     * behind a running global sync instead of overlapping it.
     */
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

    /**
     * Compared with SupabaseConfig.syncFrequency in getSyncInterval. FREQ_REALTIME has no branch
     * of its own there, so it gets the 60-second default like any unknown value.
     */
    const val FREQ_HOURLY = "Hourly"
    const val FREQ_DAILY = "Daily"
    const val FREQ_WEEKLY = "Weekly"
    const val FREQ_REALTIME = "Real-time"

    /**
     * Realtime listeners are built from the keys present when setupRealtimeListeners runs, so a
     * repository registered later gets no listener until the next settings or auth emission.
     */
    fun registerRepository(name: String, repository: BaseRepository<*, *>) {
        repositories[name] = repository
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        println("DEBUG_SYNC [Manager]: Starting SyncManager...")
        
        // Start high-level observers
        observeSettingsAndAuth()
    }

    /**
     * Children are cancelled before the lock is taken. withLock then waits until any cancelled
     * sync has left its critical section, so the flags written here are not overwritten by it. A
     * failure while waiting still clears isSyncing.
     */
    suspend fun stop() {
        isStarted = false
        syncScope.coroutineContext.cancelChildren()
        settingsJob?.cancel()
        realtimeJob?.cancel()
        
        try {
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

    /**
     * Setting true cancels running sync work and forces IDLE, even over OFFLINE. Realtime
     * listeners keep running, but their syncRepository calls return early. Setting false restarts
     * the loop only if the manager was started, and it also signals a settings change.
     */
    var transitioning: Boolean
        get() = _isTransitioning.value
        set(value) {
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

    /**
     * Observes changes in settings or authentication and manages the sync lifecycle.
     */
    private fun observeSettingsAndAuth() {
        settingsJob?.cancel()
        // combine emits only once both sources have a value. onStart gives the settings side one
        // at once, so the first pass waits only for authFlow. collectLatest drops an unfinished
        // pass when a newer emission arrives.
        settingsJob = mainScope.launch {
            combine(
                SupabaseConfig.syncSettingsChanged.onStart { emit(Unit) },
                SupabaseConfig.authFlow
            ) { _, authenticated -> authenticated }
                .collectLatest { authenticated ->
                    if (_isTransitioning.value) return@collectLatest

                    val currentEnabled = SupabaseConfig.isSyncUserEnabled
                    println("DEBUG_SYNC [Manager]: Settings/Auth changed. Auth=$authenticated, Enabled=$currentEnabled")

                    // Disabled: the loop stops, but realtime listeners are left as they are; their
                    // calls into syncRepository return early while sync is off. OFFLINE is kept so
                    // the unreachable state stays visible.
                    if (!currentEnabled) {
                        println("DEBUG_SYNC [Manager]: Stopping background sync loop.")
                        syncScope.coroutineContext.cancelChildren()
                        _isSyncing.value = false
                        if (_syncStatus.value != SyncManagerState.OFFLINE) {
                            _syncStatus.value = SyncManagerState.IDLE
                        }
                        lastEnabledState = currentEnabled
                        return@collectLatest
                    } else if (currentEnabled && !lastEnabledState && _syncStatus.value == SyncManagerState.OFFLINE) {
                        _syncStatus.value = SyncManagerState.IDLE
                    }

                    // Example: the previous state was false and the current one is true, so
                    // justEnabled is true and only the first loop cycle does a full pull. Later
                    // emissions with sync still on give false.
                    val justEnabled = currentEnabled && !lastEnabledState
                    lastEnabledState = currentEnabled
                    _lastError.value = null

                    // If it was just turned on, do a FULL pull to catch everything.
                    restartSyncJob(justEnabled)
                    // Passing false only cancels the existing listeners, so a logout or a disable
                    // tears realtime down.
                    setupRealtimeListeners(authenticated && currentEnabled)
                }
        }
    }

    /**
     * Opens one channel named "sync_changes" with one change flow per registered table in the
     * public schema. Each change calls syncRepository, which launches in syncScope and returns.
     * The flows are created before subscribe(), and the status collector only logs.
     */
    private fun setupRealtimeListeners(enabled: Boolean) {
        realtimeJob?.cancel()
        if (!enabled) return
        
        realtimeJob = mainScope.launch {
        try {
            val client = SupabaseConfig.client
            System.out.println("DEBUG_SYNC [Realtime]: Initializing Realtime connection at ${SupabaseConfig.client.supabaseUrl}")
            val channel = client.realtime.channel("sync_changes")
            
            repositories.keys.forEach { table ->
                val flow = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                    this.table = table
                }
                // Collectors run in realtimeJob, so they live until that job is cancelled.
                launch {
                    flow.collect { action ->
                        System.out.println("DEBUG_SYNC [Realtime]: Change detected in $table: $action")
                        syncRepository(table)
                    }
                }
            }
            
            channel.subscribe()
            System.out.println("DEBUG_SYNC [Realtime]: Subscription attempt initiated.")
            
            launch {
                client.realtime.status.collect { status ->
                    System.out.println("DEBUG_SYNC [Realtime]: Connection status: $status")
                }
            }
        } catch (e: Exception) {
            // Rethrown so that cancelling realtimeJob is not reported as a setup error.
            if (e is kotlinx.coroutines.CancellationException) throw e
            System.out.println("DEBUG_SYNC [Realtime]: Error setting up listeners: ${e.message}")
            e.printStackTrace()
        }
        }
    }

    /**
     * Every call cancels the previous loop first, so at most one loop runs at a time. Example with
     * Hourly and forceFirstSyncFull true: a full sync runs at 2 s, then incremental syncs follow
     * at about 2 s plus 1 h, 2 s plus 2 h, and so on.
     */
    private fun restartSyncJob(forceFirstSyncFull: Boolean) {
        // No loop is started during a transition. transitioning = false restarts it afterwards.
        if (_isTransitioning.value) return
        
        syncScope.coroutineContext.cancelChildren()
        
        if (!SupabaseConfig.isSyncUserEnabled) {
            return
        }

        syncScope.launch {
        // Short pause before the first sync cycle.
        delay(2000)
        var isFirstPass = true
        while (isActive) {
            val stillEnabled = SupabaseConfig.isSyncUserEnabled
            // During a transition the cycle is skipped but the loop keeps waiting. If sync is
            // disabled, the loop ends without syncing, and only a new emission to the observer
            // starts it again.
            if (!_isTransitioning.value && stillEnabled) {
                // Only the first cycle may force a full sync.
                performGlobalSync(
                    "Background",
                    isFirstPass && forceFirstSyncFull
                )
            }
            if (!stillEnabled) break
            isFirstPass = false
            delay(getSyncInterval())
        }
        }
    }

    /**
     * The session refresh runs before the lock is taken, so it does not hold up queued syncs. Both
     * guards are repeated under the lock because state can change while waiting for it.
     */
    private suspend fun performGlobalSync(trigger: String, forceFullPull: Boolean) {
        if (_isTransitioning.value) return // BLOCK all sync activity during transitions
        if (!SupabaseConfig.isSyncUserEnabled) return

        // Try to restore an inactive session before any network calls
        if (!SupabaseConfig.isAuthenticated && SupabaseConfig.getPersistedUserId() != null) {
            println("DEBUG_SYNC [Manager]: Session inactive. Attempting background refresh...")
            SupabaseConfig.refreshAndCheckAuth()
        }

        syncMutex.withLock {
            if (_isTransitioning.value) return@withLock // Double check inside lock
            if (!SupabaseConfig.isSyncUserEnabled) return@withLock // Double check inside lock

            println("DEBUG_SYNC [Manager]: Starting Global Sync ($trigger)...")
            _isSyncing.value = true
            _syncStatus.value = SyncManagerState.SYNCING
            
            var anyFailures = false
            var errorMessage: String? = null

            try {
                // coroutineScope returns only when every repository child has finished. If a child
                // cancels it, coroutineScope throws a CancellationException, which the outer catch
                // below turns into IDLE unless the status is OFFLINE.
                coroutineScope {
                    // Launches parallel sync coroutines for all registered repositories.
                    repositories.forEach { (name, repo) ->
                        launch {
                            try {
                                println("DEBUG_SYNC [Manager]: Syncing $name...")
                                repo.syncAll(forceFullPull)
                                if (name == "chat_messages" || name == "discussion_topics") {
                                    SupabaseConfig.refreshActivityCounts()
                                }
                            } catch (e: Exception) {
                                // A cancellation whose message mentions "Offline" falls through to
                                // classification, where isNetworkError matches it. Any other
                                // cancellation is rethrown so that shutdown still propagates.
                                if (e is kotlinx.coroutines.CancellationException && e.message?.contains("Offline") != true) {
                                    throw e
                                }

                                val isNetwork = isNetworkError(e)
                                // The network check wins. Example: "timeout after 401" is treated
                                // as a network error, never as an auth error.
                                val isAuth = !isNetwork && isAuthError(e)

                                when {
                                    isNetwork -> {
                                        println("DEBUG_SYNC [Manager]: Network error in $name: ${e.message}")
                                        _syncStatus.value = SyncManagerState.OFFLINE
                                        _lastError.value = "Server Unreachable"
                                        // Turning sync off makes the periodic loop stop at its
                                        // next check, and it also makes later syncRepository calls
                                        // return early.
                                        SupabaseConfig.isSyncUserEnabled = false
                                        // Cancelling the enclosing scope also stops the sibling repository syncs.
                                        this@coroutineScope.cancel("Offline confirmed", e)
                                    }

                                    isAuth -> {
                                        println("DEBUG_SYNC [Manager]: Auth error in $name: ${e.message}")
                                        // If the client already considers itself logged out, only
                                        // this run is aborted. Otherwise sync is switched off and
                                        // the session is expired as well.
                                        if (!SupabaseConfig.isAuthenticated) {
                                            this@coroutineScope.cancel("Auth expired", e)
                                        } else {
                                            SupabaseConfig.isSyncUserEnabled = false
                                            SupabaseConfig.expireSession()
                                            this@coroutineScope.cancel("Auth expired", e)
                                        }
                                    }

                                    else -> {
                                        // Children may run in parallel, so the message kept is
                                        // from whichever failing repository wrote last.
                                        anyFailures = true
                                        errorMessage = e.message
                                        println("DEBUG_SYNC [Manager]: Sync failed for $name: ${e.message}")
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Ordinary failures are not treated as offline: the error is published, the status
                // goes back to IDLE and the loop carries on.
                if (anyFailures) {
                    _lastError.value = errorMessage ?: "Sync failed"
                    _syncStatus.value = SyncManagerState.IDLE
                } else {
                    // Only set to SUCCESS if we aren't currently OFFLINE
                    if (_syncStatus.value != SyncManagerState.OFFLINE) {
                        println("DEBUG_SYNC [Manager]: Global Sync SUCCESS.")
                        _syncStatus.value = SyncManagerState.SUCCESS
                        _lastError.value = null
                        // The reset runs in mainScope, outside the mutex, so a later cancelChildren
                        // on syncScope cannot cut it short.
                        mainScope.launch { resetSyncStatusAfterDelay() }
                    }
                }
            } catch (e: Exception) {
                // Network and auth aborts arrive here by cancelling the scope. OFFLINE, set by the
                // network branch, survives; everything else becomes IDLE.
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
                // Runs on every path, cancellation included, so isSyncing never stays true after a
                // run.
                _isSyncing.value = false
            }
        }
    }

    /**
     * Resets the sync status to IDLE after a 3-second delay, but only if the
     * current status is still SUCCESS.
     */
    private suspend fun resetSyncStatusAfterDelay() {
        delay(3000)
        // If another sync has already moved the status to SYNCING or OFFLINE, the status is left
        // alone.
        if (_syncStatus.value == SyncManagerState.SUCCESS) {
            _syncStatus.value = SyncManagerState.IDLE
        }
    }

    /**
     * Only clears OFFLINE; IDLE, SYNCING and SUCCESS are left unchanged.
     */
    fun resetStatus() {
        if (_syncStatus.value == SyncManagerState.OFFLINE) {
            _syncStatus.value = SyncManagerState.IDLE
        }
    }

    /**
     * Works on the lowercased message, and a null message counts as empty. && binds tighter than
     * ||, so "http" and "fail" must both appear. Example: "HTTP call failed" and "error 503" both
     * match, but "id 5031" does not.
     */
    private fun isNetworkError(e: Throwable): Boolean {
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
               // Bad Gateway, Service Unavailable, Gateway Timeout: whole numbers, not digits inside an id or a path
               Regex("\\b50[234]\\b").containsMatchIn(msg) ||
               (e is kotlinx.coroutines.CancellationException && (
                   e.message?.contains("timed out", ignoreCase = true) == true ||
                   e.message?.contains("Offline", ignoreCase = true) == true
               ))
    }

    /**
     * Only consulted when isNetworkError is false. Any message containing "expired", such as
     * "token expired", counts as an auth error.
     */
    private fun isAuthError(e: Throwable): Boolean {
        val msg = e.message?.lowercase() ?: ""
        return msg.contains("401") || 
               msg.contains("unauthorized") || 
               msg.contains("invalid_token") ||
               msg.contains("expired") ||
               msg.contains("invalid claim")
    }

    /**
     * Milliseconds: Daily is 86,400,000, Weekly is 604,800,000, Hourly is 3,600,000, and anything
     * else is 60,000.
     */
    private fun getSyncInterval(): Long {
        return when (SupabaseConfig.syncFrequency) {
            FREQ_DAILY -> 24 * 60 * 60 * 1000L
            FREQ_WEEKLY -> 7 * 24 * 60 * 60 * 1000L
            FREQ_HOURLY -> 60 * 60 * 1000L
            else -> 60 * 1000L
        }
    }

    /**
     * Switches sync on if it was off, then queues a full pull in syncScope. If a sync is already
     * running, the pull waits for the mutex.
     */
    fun syncNow() {
        println("DEBUG_SYNC [Manager]: Manual sync requested.")
        if (!SupabaseConfig.isSyncUserEnabled) {
            SupabaseConfig.isSyncUserEnabled = true
        }
        syncScope.launch {
            performGlobalSync("Manual", forceFullPull = true)
        }
    }

    /**
     * An unknown name returns silently. These guards run before launching, and syncRepositoryTask
     * checks them again under the lock.
     */
    suspend fun syncRepository(name: String, forceFullPull: Boolean = false) {
        val repo = repositories[name] ?: return
        if (_isTransitioning.value) return
        if (!SupabaseConfig.isSyncUserEnabled) return
        
        // Launch within syncScope to return immediately
        syncScope.launch {
            syncRepositoryTask(name, repo, forceFullPull)
        }
    }

    private suspend fun syncRepositoryTask(name: String, repo: BaseRepository<*, *>, forceFullPull: Boolean) {
    // Unlike performGlobalSync, this path leaves isSyncing and the status alone on success.
    // Failures that are not network errors are only logged and do not set lastError.
    syncMutex.withLock {
        try {
            if (!_isTransitioning.value && SupabaseConfig.isSyncUserEnabled) {
                println("DEBUG_SYNC [Manager]: Starting repository sync for $name...")
                repo.syncAll(forceFullPull)
                // Chat and discussion syncs change the activity counts.
                if (name == "chat_messages" || name == "discussion_topics") {
                    SupabaseConfig.refreshActivityCounts()
                }
                println("DEBUG_SYNC [Manager]: Repository sync SUCCESS for $name.")
            }
        } catch (e: Exception) {
            // A network failure here has the same effect as in the global sync: status OFFLINE,
            // "Server Unreachable", and sync switched off.
            if (isNetworkError(e)) {
                _syncStatus.value = SyncManagerState.OFFLINE
                _lastError.value = "Server Unreachable"
                SupabaseConfig.isSyncUserEnabled = false
            } else {
                println("DEBUG_SYNC [Manager]: Sync failed for $name: ${e.message}")
            }
        }
    }
    }
}
