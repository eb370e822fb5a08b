package com.brinorel.lifecompanion.utils

import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.repository.CalendarRepository
import com.brinorel.lifecompanion.data.repository.ChatConnectionRepository
import com.brinorel.lifecompanion.data.repository.ChatMessageRepository
import com.brinorel.lifecompanion.data.repository.ChatRepository
import com.brinorel.lifecompanion.data.repository.ContactRepository
import com.brinorel.lifecompanion.data.repository.CountryRepository
import com.brinorel.lifecompanion.data.repository.DiscussionCommentRepository
import com.brinorel.lifecompanion.data.repository.FmsRepository
import com.brinorel.lifecompanion.data.repository.HolidayRepository
import com.brinorel.lifecompanion.data.repository.MemoRepository
import com.brinorel.lifecompanion.data.repository.ProfileRepository
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.SyncManagerState
import com.brinorel.lifecompanion.data.repository.TodoRepository
import com.brinorel.lifecompanion.data.repository.UsageRepository
import com.brinorel.lifecompanion.data.repository.UserSessionRepository
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.serializer.KotlinXSerializer
import io.github.jan.supabase.storage.Storage
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Calendar

/**
 * The app's common object: the Supabase client, the signed-in user, the repositories handed out to
 * the view models and the preferences kept in multiplatform-settings.
 */
object SupabaseConfig {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; encodeDefaults = true }

    val client: SupabaseClient = createSupabaseClient(ServerConfig.SUPABASE_URL, ServerConfig.SUPABASE_KEY) {
        defaultSerializer = KotlinXSerializer(json)
        install(Postgrest)
        install(Auth)
        install(Realtime)
        install(Storage)
        install(Functions)
    }

    val settings: Settings = Settings()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // --- Auth ---
    private val _authFlow = MutableStateFlow(false)
    val authFlow: StateFlow<Boolean> = _authFlow.asStateFlow()
    private val _currentUserIdFlow = MutableStateFlow<String?>(null)
    val currentUserIdFlow: StateFlow<String?> = _currentUserIdFlow.asStateFlow()

    val isAuthenticated: Boolean get() = client.auth.currentSessionOrNull() != null

    /** The signed-in user's id, or "GUEST" when signed out. */
    val currentUserId: String get() = client.auth.currentUserOrNull()?.id ?: "GUEST"

    /** The id of the last user signed in on this device; kept while the session cannot be refreshed. */
    fun getPersistedUserId(): String? = settings.getStringOrNull("persisted_user_id")

    fun getCurrentUserEmail(): String? =
        client.auth.currentUserOrNull()?.email ?: settings.getStringOrNull("last_authenticated_user_email")

    init {
        scope.launch {
            client.auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated -> {
                        status.session.user?.id?.let { settings.putString("persisted_user_id", it) }
                        _currentUserIdFlow.value = status.session.user?.id
                        _authFlow.value = true
                    }
                    is SessionStatus.NotAuthenticated -> {
                        if (status.isSignOut) settings.remove("persisted_user_id")
                        _currentUserIdFlow.value = null
                        _authFlow.value = false
                    }
                    else -> {}
                }
            }
        }
        scope.launch { collectAuthFlow() }
        scope.launch { collectSyncStatus() }
    }

    suspend fun signIn(email: String, password: String): Boolean {
        client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
        val session = client.auth.currentSessionOrNull() ?: return false
        session.user?.id?.let { settings.putString("persisted_user_id", it) }
        _currentUserIdFlow.value = session.user?.id
        _authFlow.value = true
        return true
    }

    suspend fun signUp(email: String, password: String, fullName: String): Boolean {
        client.auth.signUpWith(Email) {
            this.email = email
            this.password = password
            data = buildJsonObject { put("full_name", fullName) }
        }
        return true
    }

    suspend fun signOut() {
        try {
            client.auth.signOut()
        } catch (e: Exception) {
            println("DEBUG_AUTH: Sign out failed: ${e.message}")
        }
        settings.remove("persisted_user_id")
        _currentUserIdFlow.value = null
        _authFlow.value = false
    }

    suspend fun resetPasswordForEmail(email: String) {
        client.auth.resetPasswordForEmail(email)
    }

    /** Refreshes the stored session when there is one; returns whether a user is signed in. */
    suspend fun refreshAndCheckAuth(): Boolean {
        try {
            if (client.auth.currentSessionOrNull() == null) client.auth.loadFromStorage()
            if (client.auth.currentSessionOrNull() != null) client.auth.refreshCurrentSession()
        } catch (e: Exception) {
            println("DEBUG_AUTH: Session refresh failed: ${e.message}")
        }
        val authenticated = isAuthenticated
        if (authenticated) _currentUserIdFlow.value = currentUserId
        _authFlow.value = authenticated
        return authenticated
    }

    /** Drops the local session after the server refused it. */
    suspend fun expireSession() {
        try {
            client.auth.clearSession()
        } catch (e: Exception) {
        }
        _currentUserIdFlow.value = null
        _authFlow.value = false
    }

    fun trackSessionStart(session: UserSession) {
        val userId = session.user?.id ?: return
        userSessionRepository.startSession(
            com.brinorel.lifecompanion.data.models.UserSession(userId = userId, sessionToken = session.accessToken)
        )
    }

    // --- Repositories ---
    private var _database: LifeCompanionDatabase? = null
    private var _calendarRepository: CalendarRepository? = null
    private var _todoRepository: TodoRepository? = null
    private var _memoRepository: MemoRepository? = null
    private var _contactRepository: ContactRepository? = null
    private var _countryRepository: CountryRepository? = null
    private var _holidayRepository: HolidayRepository? = null
    private var _chatRepository: ChatRepository? = null
    private var _chatConnectionRepository: ChatConnectionRepository? = null
    private var _chatMessageRepository: ChatMessageRepository? = null
    private var _profileRepository: ProfileRepository? = null
    private var _discussionCommentRepository: DiscussionCommentRepository? = null
    private var _usageRepository: UsageRepository? = null
    private var _fmsRepository: FmsRepository? = null
    // TODO: _discussionRepository (DiscussionRepository(database)) comes with the branch that joins
    // that class.

    val userSessionRepository: UserSessionRepository by lazy { UserSessionRepository() }

    private fun <T> initialized(repository: T?): T =
        repository ?: throw IllegalStateException("SupabaseConfig.initRepositories has not run")

    val calendarRepository: CalendarRepository get() = initialized(_calendarRepository)
    fun getTodoRepository(): TodoRepository = initialized(_todoRepository)
    fun getMemoRepository(): MemoRepository = initialized(_memoRepository)
    fun getContactRepository(): ContactRepository = initialized(_contactRepository)
    val countryRepository: CountryRepository get() = initialized(_countryRepository)
    val holidayRepository: HolidayRepository get() = initialized(_holidayRepository)
    val chatRepository: ChatRepository get() = initialized(_chatRepository)
    val chatConnectionRepository: ChatConnectionRepository get() = initialized(_chatConnectionRepository)
    val chatMessageRepository: ChatMessageRepository get() = initialized(_chatMessageRepository)
    val profileRepository: ProfileRepository get() = initialized(_profileRepository)
    val discussionCommentRepository: DiscussionCommentRepository get() = initialized(_discussionCommentRepository)
    val usageRepository: UsageRepository get() = initialized(_usageRepository)
    val fmsRepository: FmsRepository get() = initialized(_fmsRepository)

    /** Creates every repository on the given database; run again after clearLocalData. */
    fun initRepositories(db: LifeCompanionDatabase) {
        _database = db
        _calendarRepository = CalendarRepository(db)
        _todoRepository = TodoRepository(db)
        _memoRepository = MemoRepository(db)
        _contactRepository = ContactRepository(db)
        _countryRepository = CountryRepository(db, client)
        _holidayRepository = HolidayRepository(db, HttpClient { install(ContentNegotiation) { json(json) } })
        _chatRepository = ChatRepository(db)
        _chatConnectionRepository = ChatConnectionRepository(db)
        _chatMessageRepository = ChatMessageRepository(db)
        _profileRepository = ProfileRepository(db)
        _discussionCommentRepository = DiscussionCommentRepository(db)
        _usageRepository = UsageRepository(client)
        _fmsRepository = FmsRepository(client, db, settings)
        scope.launch { initRepositoriesRefresh() }
    }

    /**
     * Only the activity counts are refreshed. The repositories are not touched here.
     */
    suspend fun initRepositoriesRefresh() { refreshActivityCounts() }

    // --- Preferences ---
    private val _settingsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val syncSettingsChanged: SharedFlow<Unit> = _settingsChanged.asSharedFlow()

    fun notifySettingsChanged() {
        _settingsChanged.tryEmit(Unit)
    }

    /** Turning sync on or off is a sync-settings change, so SyncManager hears of it. */
    var isSyncUserEnabled: Boolean
        get() = settings.getBoolean("sync_user_enabled", false)
        set(value) {
            settings.putBoolean("sync_user_enabled", value)
            notifySettingsChanged()
        }

    private val _selectedLanguage = MutableStateFlow(settings.getString("selected_language", "English"))
    val languageState: StateFlow<String> = _selectedLanguage.asStateFlow()
    var selectedLanguage: String
        get() = _selectedLanguage.value
        set(value) {
            settings.putString("selected_language", value)
            _selectedLanguage.value = value
        }

    private val _darkMode = MutableStateFlow(settings.getString("dark_mode", "system"))
    val darkModeFlow: StateFlow<String> = _darkMode.asStateFlow()
    var darkMode: String
        get() = _darkMode.value
        set(value) {
            settings.putString("dark_mode", value)
            _darkMode.value = value
        }

    private val _syncFrequency = MutableStateFlow(settings.getString("sync_frequency", SyncManager.FREQ_REALTIME))
    val syncFrequencyFlow: StateFlow<String> = _syncFrequency.asStateFlow()
    var syncFrequency: String
        get() = settings.getString("sync_frequency", SyncManager.FREQ_REALTIME)
        set(value) {
            settings.putString("sync_frequency", value)
            _syncFrequency.value = value
            notifySettingsChanged()
        }

    private val _calendarDefaultView = MutableStateFlow(settings.getString("calendar_default_view", "month"))
    val calendarDefaultViewFlow: StateFlow<String> = _calendarDefaultView.asStateFlow()
    var calendarDefaultView: String
        get() = settings.getString("calendar_default_view", "month")
        set(value) {
            settings.putString("calendar_default_view", value)
            _calendarDefaultView.value = value
        }

    private val _holidayCountryCodes = MutableStateFlow(
        settings.getString("holiday_country_codes", "").split(",").filter { it.isNotBlank() }.toSet()
    )
    val holidayCountryCodesFlow: StateFlow<Set<String>> = _holidayCountryCodes.asStateFlow()
    var holidayCountryCodes: Set<String>
        get() = settings.getString("holiday_country_codes", "").split(",").filter { it.isNotBlank() }.toSet()
        set(value) {
            settings.putString("holiday_country_codes", value.joinToString(","))
            _holidayCountryCodes.value = value
        }

    private val _defaultCurrency = MutableStateFlow(settings.getString("default_currency", "USD"))
    val defaultCurrencyState: StateFlow<String> = _defaultCurrency.asStateFlow()
    var defaultCurrency: String
        get() = settings.getString("default_currency", "USD")
        set(value) {
            settings.putString("default_currency", value)
            _defaultCurrency.value = value
        }

    fun getLastSyncTime(tableName: String): Long = settings.getLong("last_sync_$tableName", 0L)

    fun setLastSyncTime(tableName: String, time: Long) {
        settings.putLong("last_sync_$tableName", time)
    }

    // --- Activity counts (unread chats and topics) ---
    private val _offlineSeen = MutableStateFlow(settings.getBoolean("offline_seen", true))
    private val _chatActivityCount = MutableStateFlow(0)
    private val _discussionActivityCount = MutableStateFlow(0)
    private val _chatUnreadMap = MutableStateFlow<Map<String, Long>>(emptyMap())
    val chatUnreadMap: StateFlow<Map<String, Long>> = _chatUnreadMap.asStateFlow()
    private val _topicUnreadMap = MutableStateFlow<Map<String, Long>>(emptyMap())

    /** Counts, per connected user, the messages received since their chat was last seen, and the topics changed since last seen. */
    suspend fun refreshActivityCounts() {
        val db = _database ?: return
        val userId = getPersistedUserId() ?: return
        try {
            val queries = db.appDatabaseQueries
            val chats = queries.selectAllConnectionsForUser(userId).executeAsList()
                .map { if (it.requesterId == userId) it.recipientId else it.requesterId }
                .associateWith { other ->
                    val seen = queries.selectSocialSeen("chat_$other").executeAsOneOrNull() ?: 0L
                    queries.countUnreadMessages(seen, userId, other).executeAsOne()
                }
                .filterValues { it > 0 }
            val topics = db.discussionQueries.selectAllTopics().executeAsList()
                .filter { it.userId != userId && it.updatedAt > (queries.selectSocialSeen("topic_${it.id}").executeAsOneOrNull() ?: 0L) }
                .associate { it.id to 1L }
            _chatUnreadMap.value = chats
            _chatActivityCount.value = chats.size
            _topicUnreadMap.value = topics
            _discussionActivityCount.value = topics.size
        } catch (e: Exception) {
            println("DEBUG_ACTIVITY: Refresh failed: ${e.message}")
        }
    }

    fun markChatSeen(otherUserId: String) {
        scope.launch {
            _database?.appDatabaseQueries?.insertSocialSeen("chat_$otherUserId", currentTimeMillis())
            refreshActivityCounts()
        }
    }

    fun markTopicSeen(topicId: String) {
        scope.launch {
            _database?.appDatabaseQueries?.insertSocialSeen("topic_$topicId", currentTimeMillis())
            refreshActivityCounts()
        }
    }

    // --- Holidays ---
    /**
     * Fetches and caches holidays for the given country for the given year.
     */
    suspend fun fetchHolidays(countryCode: String, currentYear: Int): Int {
        // Passes currentYear unchanged and returns the repository's Int result as is.
        return holidayRepository.fetchAndCacheHolidays(countryCode, currentYear)
    }

    /**
     * Pre-loads holidays for default countries (Canada, China, US) to ensure they're available immediately.
     */
    suspend fun preloadDefaultHolidays() {
        // Any failure, even midway through the loop, skips the remaining countries and the settings
        // notification.
        try {
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)

            holidayRepository.preloadHolidays(currentYear)

            // Also fetch from server for the default countries
            val defaultCountries = listOf("CA", "CN", "US")
            // An empty holidayCountryCodes fetches all three defaults; otherwise only defaults in that
            // set are fetched.
            for (countryCode in defaultCountries) {
                // Skip if user has explicitly set holiday countries that don't include this default
                if (countryCode !in holidayCountryCodes &&
                    holidayCountryCodes.isNotEmpty()) {
                    continue
                }
                holidayRepository.fetchAndCacheHolidays(countryCode, currentYear)
            }

            // Sent once, after all fetches, not per country.
            notifySettingsChanged()
        } catch (_: Exception) {
            // Ignore errors
        }
    }

    suspend fun clearLocalData() {
        println("DEBUG_WIPE: Starting comprehensive local wipeout...")
        // Stop syncing before the session is ended and the database is deleted below.
        SyncManager.stop()
        try {
            val currentUserId = currentUserId
            val session = client.auth.currentSessionOrNull()
            if (session != null) userSessionRepository.endSession(session.accessToken)
            if (currentUserId != "GUEST") userSessionRepository.endUserSessions(currentUserId)
            // Failures in server-side cleanup are ignored, so the local wipe always runs, even
            // offline.
            client.auth.signOut()
        } catch (e: Exception) {}

        _authFlow.value = false
        DatabaseFactory.deleteDatabase()
        _database = null; _calendarRepository = null; _todoRepository = null
        _memoRepository = null; _contactRepository = null; _countryRepository = null
        _holidayRepository = null; _chatRepository = null; _chatConnectionRepository = null
        _chatMessageRepository = null; _profileRepository = null
        _discussionCommentRepository = null; _usageRepository = null; _fmsRepository = null
        // TODO: _discussionRepository = null once that field exists.

        LocalImageManager.clearAll()

        // Language and theme survive the wipe
        val currentLanguage = selectedLanguage
        val currentTheme = darkMode

        // Every other setting is dropped here, including last_authenticated_user_email.
        settings.clear()
        settings.putString("selected_language", currentLanguage)
        settings.putString("dark_mode", currentTheme)
        settings.putBoolean("offline_seen", true)

        // Kept in step with the offline_seen flag stored just above.
        _offlineSeen.value = true
        _chatActivityCount.value = 0; _discussionActivityCount.value = 0
        _chatUnreadMap.value = emptyMap(); _topicUnreadMap.value = emptyMap()
        println("DEBUG_WIPE: Complete local wipeout finished.")
    }

    suspend fun collectAuthFlow() {
        _authFlow.collect { isAuth ->
            if (isAuth) {
                refreshActivityCounts()
                var session: UserSession? = null
                // If the session lookup fails, the counts are still refreshed and only session
                // tracking is skipped.
                try {
                    session = client.auth.currentSessionOrNull()
                } catch (e: Exception) {
                }
                if (session != null) {
                    trackSessionStart(session)
                    // Kept until clearLocalData clears settings.
                    session.user?.email?.let {
                        settings.putString("last_authenticated_user_email", it)
                    }
                }
            }
        }
    }

    suspend fun collectSyncStatus() {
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

    suspend fun updateLastActivity(lastPage: String?) {
        val session = client.auth.currentSessionOrNull()
        // Calls made while signed out do nothing. A null lastPage is passed through.
        if (session != null) {
            userSessionRepository.updateSession(session.accessToken, lastPage)
        }
    }
}
