/*
 * Drives the settings screen through one SettingsUiState flow, which every collector and most
 * actions update by copying the current value with a few fields changed. Construction opens the
 * local database, registers repositories with SupabaseConfig, starts sync, checks the session and
 * launches collectors that mirror SyncManager and SupabaseConfig state into the UI state. A local
 * wipe runs that same setup again. User actions cover profile edits, avatar import, sign-in,
 * sign-up, password reset, preferences, holiday countries and device contact import. Each launches
 * on viewModelScope, writes through SupabaseConfig or its repositories, and reports through flags
 * such as isLoading, isImporting and error. Sign-in counts failures and starts a timed lockout on
 * each fifth one, and signing into an account other than the stored one first asks to wipe local
 * data.
 */
package com.brinorel.lifecompanion.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.startSync
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.SyncManagerState
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.db.DatabaseDriverFactory
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.ktor.client.call.body
import java.net.ConnectException
import kotlin.math.pow
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so that getApplication supplies the context for the database driver,
 * string resources and the contacts content resolver. Every coroutine here runs in viewModelScope
 * and ends when the ViewModel is cleared.
 */
class SettingsViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * Each write reads the current value and replaces it with a copy that changes only the named
     * fields. It is internal rather than private, so other code in the same module can also set
     * it.
     */
    internal val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * Parent job of every collector launched in startObservers. Cancelling it stops all of those
     * children at once, which is how a repeated initializeData avoids running two sets of
     * collectors.
     */
    private var observersJob: kotlinx.coroutines.Job? = null



    /**
     * Failed sign-in count for the lifetime of this ViewModel. Only a successful sign-in in
     * performSignIn sets it back to zero, so failures keep adding up across lockouts and make each
     * later lockout longer.
     */
    private var failedAttempts = 0
    /**
     * Countdown coroutine for the current lockout, kept so that a new lockout can cancel the old
     * one before it starts.
     */
    private var lockoutJob: kotlinx.coroutines.Job? = null

    init {
        initializeData()
    }

    /**
     * The exponent is failures / MAX_ATTEMPTS - 1 in integer division: 5 failures give 2^0 = 1, 10
     * give 2^1 = 2 and 15 give 2^2 = 4, so 30, 60 and 120 seconds with BASE_LOCKOUT_S at 30. With
     * fewer than five failures the exponent is negative, for example 2^-1 = 0.5, which toInt turns
     * into 0; coerceAtLeast(1) raises that to one.
     */
    private fun startLockout() {
        // 30s, 60s, 120s... based on how many times we hit the 5-attempt bucket
        val multiplier = 2.0.pow((failedAttempts / MAX_ATTEMPTS - 1).toDouble()).toInt().coerceAtLeast(1)
        var seconds = BASE_LOCKOUT_S * multiplier
        // The full count is published before the first delay, so signIn sees lockoutRemaining
        // above zero at once and refuses attempts for the whole countdown.
        _uiState.value = _uiState.value.copy(lockoutRemaining = seconds)
        // Cancelling the earlier countdown stops two loops from decrementing lockoutRemaining
        // together. The local seconds variable belongs to the new loop alone.
        lockoutJob?.cancel()
        lockoutJob = viewModelScope.launch {
            // Count the lockout down once per second
            while (seconds > 0) {
                delay(1000)
                // After the last tick the value reaches zero, which signIn treats as unlocked.
                seconds--
                _uiState.value = _uiState.value.copy(lockoutRemaining = seconds)
            }
        }
    }

    /**
     * Repositories are registered in SupabaseConfig first because the auth check, the collectors
     * and the holiday preload that follow call into SupabaseConfig and its repositories. This runs
     * at construction and again after each local wipe, each time against whatever database
     * DatabaseFactory.getDatabase returns then.
     */
    private fun initializeData() {
        val context = getApplication<Application>()
        val driverFactory = DatabaseDriverFactory(context)
        val database = DatabaseFactory.getDatabase(driverFactory)
        SupabaseConfig.initRepositories(database)
        // A wipe stops SyncManager; the new repositories are registered and sync started again.
        startSync()
        checkAuthentication()
        startObservers()
        preloadDefaultHolidays()
    }

    /**
     * The old collector set is cancelled first, and then one child per flow is launched under a
     * single parent job. darkMode, selectedLanguage, syncFrequency, calendarDefaultView and the
     * holiday codes each reach the state two ways: from their own flow, and from
     * refreshUiStateFromConfig re-reading SupabaseConfig. Whichever write comes last wins.
     */
    private fun startObservers() {
        observersJob?.cancel()
        observersJob = viewModelScope.launch {
            launch {
                // Status changes emitted while local data is being cleared and set up again are
                // dropped. Only emissions that arrive after isWipingData goes false reach the
                // screen.
                SyncManager.syncStatus.collect { status ->
                    if (_uiState.value.isWipingData) return@collect
                    _uiState.value = _uiState.value.copy(syncStatus = status)
                }
            }
            launch { observeSyncing() }
            launch { observeAuth() }
            launch { observeLanguage() }
            launch { observeCountries() }
            launch { observeLastError() }
            launch {
                // The emitted value is ignored, and the collector re-reads every preference from
                // SupabaseConfig. fetchHolidays raises this signal once its fetches end.
                SupabaseConfig.syncSettingsChanged.collect { refreshUiStateFromConfig() }
            }
            launch {
                // Each change of user id fetches and reloads the profile, unless the id is
                // "GUEST".
                SupabaseConfig.currentUserIdFlow.collect { refreshProfileIfSignedIn() }
            }
            launch {
                SupabaseConfig.darkModeFlow.collect { mode ->
                    _uiState.value = _uiState.value.copy(darkMode = mode)
                }
            }
            // languageState is also collected by observeLanguage, which re-reads all preferences.
            // This collector sets only the language, taken from the emitted value.
            launch {
                SupabaseConfig.languageState.collect { language ->
                    _uiState.value = _uiState.value.copy(selectedLanguage = language)
                }
            }
            launch {
                SupabaseConfig.syncFrequencyFlow.collect { frequency ->
                    _uiState.value = _uiState.value.copy(syncFrequency = frequency)
                }
            }
            launch {
                SupabaseConfig.calendarDefaultViewFlow.collect { view ->
                    _uiState.value = _uiState.value.copy(calendarDefaultView = view)
                }
            }
            launch {
                SupabaseConfig.holidayCountryCodesFlow.collect { codes ->
                    _uiState.value = _uiState.value.copy(selectedHolidayCountryCodes = codes)
                }
            }
        }
    }

    /**
     * Observe sync state
     * Skipped while a data wipe is in progress.
     */
    private suspend fun observeSyncing() {
        SyncManager.isSyncing.collect { syncing ->
            if (_uiState.value.isWipingData) return@collect
            _uiState.value = _uiState.value.copy(isSyncing = syncing)
        }
    }

    /**
     * On each auth emission, the remote profile is fetched and applied before the local copy is
     * read. A "GUEST" id counts as signed out: nothing is fetched, and nickname, avatar and full
     * name are set to null. The collector ends by re-reading every preference from SupabaseConfig.
     */
    private suspend fun observeAuth() {
        SupabaseConfig.authFlow.collect { authenticated ->
            val userId = SupabaseConfig.currentUserId
            
            // Fetch profile if authenticated
            if (authenticated && userId != "GUEST") {
                SupabaseConfig.profileRepository.fetchAndApplyProfile(userId)
            }
            
            val profile = if (authenticated && userId != "GUEST") {
                SupabaseConfig.profileRepository.getProfileLocally(userId)
            } else null

            _uiState.value = _uiState.value.copy(
                isAuthenticated = authenticated,
                userEmail = SupabaseConfig.getCurrentUserEmail(),
                profileNickname = profile?.nickname,
                profileAvatarUrl = profile?.avatarUrl,
                profileFullname = profile?.fullName
            )
            refreshUiStateFromConfig()
        }
    }

    private suspend fun observeLanguage() {
        SupabaseConfig.languageState.collect {
            refreshUiStateFromConfig()
        }
    }

    /**
     * The collector waits for initialize to finish before it collects the country list.
     * collectLatest drops the handling of a list when a newer one arrives, though each handler
     * here is only a single state write.
     */
    private suspend fun observeCountries() {
        SupabaseConfig.countryRepository.initialize()
        SupabaseConfig.countryRepository.countries.collectLatest { list ->
            _uiState.value = _uiState.value.copy(allCountries = list)
        }
    }

    /**
     * Errors that arrive during a wipe are dropped rather than held back, so lastSyncError keeps
     * the value it had before the wipe.
     */
    private suspend fun observeLastError() {
        SyncManager.lastError.collect { error ->
            // Only show errors if we're not wiping data
            if (!_uiState.value.isWipingData) {
                _uiState.value = _uiState.value.copy(
                    lastSyncError = error
                )
            }
        }
    }

    /**
     * Refresh profile from Supabase unless the current user is a guest.
     */
    private suspend fun refreshProfileIfSignedIn() {
        val uid = SupabaseConfig.currentUserId
        if (uid != "GUEST") {
            SupabaseConfig.profileRepository.fetchAndApplyProfile(uid)
            // Reads the profile that was just applied into the UI. refreshProfile launches its own
            // coroutine, so this method returns before that read is done.
            refreshProfile()
        }
    }

    /**
     * Every MAX_ATTEMPTS-th failure starts a lockout of BASE_LOCKOUT_S seconds, doubled for each
     * further batch of failures.
     */
    private companion object {
        const val MAX_ATTEMPTS = 5
        const val BASE_LOCKOUT_S = 30
    }

    /**
     * Reads the profile from local storage only, with no network call, and writes nickname, avatar
     * and full name into the state. A missing local profile sets all three to null. It runs in its
     * own coroutine, so callers don't wait for it.
     */
    private fun refreshProfile() {
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            if (userId != "GUEST") {
                val profile = SupabaseConfig.profileRepository.getProfileLocally(userId)
                _uiState.value = _uiState.value.copy(
                    profileNickname = profile?.nickname,
                    profileAvatarUrl = profile?.avatarUrl,
                    profileFullname = profile?.fullName
                )
            }
        }
    }

    /**
     * The new nickname appears before the save. The finally block then reloads the local profile,
     * so the screen ends up showing whatever the local store holds, whether or not the save threw.
     * A missing local profile is replaced by a Profile built from the id alone. Guests are
     * ignored.
     */
    fun updateNickname(nickname: String) {
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            if (userId != "GUEST") {
                val currentProfile = SupabaseConfig.profileRepository.getProfileLocally(userId)
                    ?: Profile(id = userId)
                _uiState.value = _uiState.value.copy(profileNickname = nickname)
                try {
                    SupabaseConfig.profileRepository.updateProfile(currentProfile.copy(nickname = nickname))
                } catch (e: Exception) {
                    val errorMsg = when (SyncManager.syncStatus.value) {
                        // When offline, a failed sync clears error instead of setting one, so no
                        // error shows.
                        SyncManagerState.OFFLINE -> null
                        else -> "Failed to sync nickname to cloud"
                    }
                    _uiState.value = _uiState.value.copy(error = errorMsg)
                } finally {
                    refreshProfile()
                }
            }
        }
    }

    /**
     * Works like updateNickname, except that when the save throws while offline it shows a
     * saved-locally message instead of clearing the error.
     */
    fun updateAvatarUrl(url: String) {
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            if (userId != "GUEST") {
                val currentProfile = SupabaseConfig.profileRepository.getProfileLocally(userId)
                    ?: Profile(id = userId)
                _uiState.value = _uiState.value.copy(profileAvatarUrl = url)
                try {
                    SupabaseConfig.profileRepository.updateProfile(currentProfile.copy(avatarUrl = url))
                } catch (e: Exception) {
                    val errorMsg = when (SyncManager.syncStatus.value) {
                        SyncManagerState.OFFLINE -> "Avatar saved locally (Offline)"
                        else -> "Failed to sync avatar to cloud"
                    }
                    _uiState.value = _uiState.value.copy(error = errorMsg)
                } finally {
                    refreshProfile()
                }
            }
        }
    }

    /**
     * Saves nickname, avatar and language in one profile write. The UI changes before the save and
     * avatarPreviewUrl is cleared, so any pending preview is dropped. isImporting serves as the
     * busy flag for this save and is cleared in finally whatever the outcome.
     */
    fun updateAppearance(nickname: String, avatarUrl: String, language: String) {
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            if (userId == "GUEST") return@launch // Nothing to save for guest

            // UI feedback: show progress
            _uiState.value = _uiState.value.copy(isImporting = true, error = null)

            // Perform the update
            val currentProfile = SupabaseConfig.profileRepository.getProfileLocally(userId)
                ?: Profile(id = userId)

            // Map string display name ("English", "French") to ISO db code ("en", "fr")
            val langCode = when(language) {
                "French" -> "fr"
                "Chinese" -> "zh"
                else -> "en" // fallback to English for English, unknowns, etc.
            }

            // Example: language "Chinese" gives code "zh", while "German" and "English" both give
            // "en". The profile stores the code, but SupabaseConfig.selectedLanguage and the UI
            // keep the display name.
            val updatedProfile = currentProfile.copy(
                nickname = nickname,
                avatarUrl = avatarUrl,
                language = langCode
            )

            // Immediate UI update with the new values
            _uiState.value = _uiState.value.copy(
                selectedLanguage = language,
                profileNickname = nickname,
                profileAvatarUrl = avatarUrl,
                avatarPreviewUrl = null
            )

            // The language is applied to SupabaseConfig only after updateProfile returns. A save
            // that throws leaves SupabaseConfig.selectedLanguage unchanged even though the UI
            // already shows the new name, and refreshProfile in finally does not re-read the
            // language.
            try {
                SupabaseConfig.profileRepository.updateProfile(updatedProfile)
                // Apply the language if it changed
                if (language != SupabaseConfig.selectedLanguage) {
                     SupabaseConfig.selectedLanguage = language
                }
            } catch (e: Exception) {
                // Filter out Offline errors to avoid showing an "Offline" error box for background sync issues
                val syncError = if (SyncManager.syncStatus.value == SyncManagerState.OFFLINE) null 
                               else "Failed to sync changes to cloud"

                _uiState.value = _uiState.value.copy(error = syncError)
            } finally {
                _uiState.value = _uiState.value.copy(isImporting = false)
                refreshProfile()
            }
        }
    }


    /**
     * Compresses the picked image and encodes it with NO_WRAP, so the Base64 has no line breaks.
     * The result becomes a JPEG data URL, which is stored as the profile's avatarUrl. The preview
     * is set before the save, so it stays visible even if the save throws. Any exception in the
     * block is shown with its message. Guests are ignored.
     */
    fun uploadAvatar(bytes: ByteArray) {
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            if (userId == "GUEST") return@launch
            _uiState.value = _uiState.value.copy(isImporting = true)
            try {
                val compressedBytes = SupabaseConfig.profileRepository.compressAvatar(bytes)
                val base64 = android.util.Base64.encodeToString(compressedBytes, android.util.Base64.NO_WRAP)
                val dataUrl = "data:image/jpeg;base64,$base64"
                _uiState.value = _uiState.value.copy(avatarPreviewUrl = dataUrl)

                val currentProfile = SupabaseConfig.profileRepository.getProfileLocally(userId)
                    ?: Profile(userId)
                val updatedProfile = currentProfile.copy(avatarUrl = dataUrl)
                SupabaseConfig.profileRepository.updateProfile(updatedProfile)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "Error processing avatar: ${e.message}")
            } finally {
                _uiState.value = _uiState.value.copy(isImporting = false)
            }
        }
    }

    /**
     * Copies six preferences from SupabaseConfig into the state in one write. Any value the screen
     * set last is replaced by what SupabaseConfig holds, so a setter must write SupabaseConfig
     * before calling this, as setSyncEnabled does.
     */
    private fun refreshUiStateFromConfig() {
        _uiState.value = _uiState.value.copy(
            isSyncEnabled = SupabaseConfig.isSyncUserEnabled,
            selectedLanguage = SupabaseConfig.selectedLanguage,
            darkMode = SupabaseConfig.darkMode,
            syncFrequency = SupabaseConfig.syncFrequency,
            calendarDefaultView = SupabaseConfig.calendarDefaultView,
            selectedHolidayCountryCodes = SupabaseConfig.holidayCountryCodes
        )
    }

    /**
     * Downloads an image through the Supabase client's HTTP client, compresses and encodes it the
     * same way as uploadAvatar, and sets only avatarPreviewUrl. Nothing here writes the profile.
     * There is no guest check, so this also runs for guests.
     */
    fun convertUrlToBase64(url: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isImporting = true)
            try {
                val httpClient = SupabaseConfig.client.httpClient
                val response = httpClient.get(url)
                val bytes = response.body<ByteArray>()
                val compressedBytes = SupabaseConfig.profileRepository.compressAvatar(bytes)
                val base64 = android.util.Base64.encodeToString(compressedBytes, android.util.Base64.NO_WRAP)
                val dataUri = "data:image/jpeg;base64,$base64"
                _uiState.value = _uiState.value.copy(avatarPreviewUrl = dataUri)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "Failed to convert URL to avatar: ${e.message}")
            } finally {
                _uiState.value = _uiState.value.copy(isImporting = false)
            }
        }
    }

    /**
     * The preload runs in the background; this method neither waits for its result nor handles its
     * failures.
     */
    private fun preloadDefaultHolidays() {
        viewModelScope.launch {
            SupabaseConfig.preloadDefaultHolidays()
        }
    }

    /**
     * isLoading is set for the session refresh and cleared in the same write that stores the
     * result. The form email is filled from the account email only when signed out and the field
     * is empty, so typed text is never replaced. This launches its own coroutine, so callers such
     * as performSignIn and signOut carry on before it finishes.
     */
    fun checkAuthentication() {
        viewModelScope.launch {
            // Show loading while the session is refreshed
            _uiState.value = _uiState.value.copy(isLoading = true)
            val isAuthenticated = SupabaseConfig.refreshAndCheckAuth()
            val email = SupabaseConfig.getCurrentUserEmail()
            
            _uiState.value = _uiState.value.copy(
                isAuthenticated = isAuthenticated,
                userEmail = email,
                // If not authenticated, ensure we use the existing auth form state or the config email
                authEmail = if (!isAuthenticated && _uiState.value.authEmail.isBlank()) SupabaseConfig.getCurrentUserEmail() ?: "" else _uiState.value.authEmail,
                isLoading = false 
            )
            // Sync UI preferences with config on refresh
            refreshUiStateFromConfig()
        }
    }

    /**
     * Hands the request to SyncManager. Progress reaches the screen through the isSyncing and
     * syncStatus collectors.
     */
    fun syncNow() {
        SyncManager.syncNow()
    }

    /**
     * The form setters store raw input, and validation runs only when signIn, signUp or
     * sendPasswordReset is called. confirmWipeAndLogin reads its email and password from these
     * fields, not from signIn's arguments.
     */
    fun updateAuthEmail(email: String) {
        _uiState.value = _uiState.value.copy(authEmail = email)
    }

    fun updateAuthPassword(password: String) {
        _uiState.value = _uiState.value.copy(authPassword = password)
    }

    fun updateAuthConfirmPassword(password: String) {
        _uiState.value = _uiState.value.copy(authConfirmPassword = password)
    }

    fun updateResetEmail(email: String) {
        _uiState.value = _uiState.value.copy(resetEmail = email)
    }

    /**
     * Fills the reset form with the sign-in email and clears any error shown.
     */
    fun showForgotPassword() {
        _uiState.value = _uiState.value.copy(isForgotPasswordMode = true, resetEmail = _uiState.value.authEmail, error = null)
    }

    /**
     * Clears the whole reset flow, so reopening it does not show the earlier success.
     */
    fun hideForgotPassword() {
        _uiState.value = _uiState.value.copy(isForgotPasswordMode = false, isResetSuccess = false, resetEmail = "", error = null)
    }

    /**
     * Clears both password fields together with the success flag.
     */
    fun resetSignUpSuccess() {
        _uiState.value = _uiState.value.copy(isSignUpSuccess = false, authPassword = "", authConfirmPassword = "")
    }

    /**
     * Blank and malformed addresses give the same localized message. A null result means the
     * address is valid.
     */
    private fun validateEmail(email: String): String? {
        return when {
            email.isBlank() -> getApplication<Application>().getString(R.string.invalid_email)
            !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() -> 
                getApplication<Application>().getString(R.string.invalid_email)
            else -> null
        }
    }

    /**
     * Sign-in only needs a non-blank password. The strength rules apply only at sign-up.
     */
    private fun validateSignInPassword(password: String): String? {
        if (password.isBlank()) return getApplication<Application>().getString(R.string.password_required)
        return null
    }

    /**
     * The rules are checked in order and only the first failure is reported. Example: "abcdefgh"
     * passes the length check but fails uppercase, "Abcdefgh" then fails the digit rule, and
     * "Abcdefg1" returns null.
     */
    private fun validateSignUpPassword(password: String): String? {
        val context = getApplication<Application>()
        return when {
            password.length < 8 -> context.getString(R.string.password_too_short)
            !password.any { it.isUpperCase() } -> context.getString(R.string.password_no_uppercase)
            !password.any { it.isLowerCase() } -> context.getString(R.string.password_no_lowercase)
            !password.any { it.isDigit() } -> context.getString(R.string.password_no_number)
            else -> null
        }
    }

    /**
     * Validation returns before the lockout check, so a malformed email is still reported during a
     * lockout. Only one of isLoading or error is shown as the outcome of each path.
     */
    fun signIn(email: String, password: String) {
        viewModelScope.launch {
            // Rule Check: Email format
            val emailError = validateEmail(email)
            if (emailError != null) {
                _uiState.value = _uiState.value.copy(error = emailError)
                return@launch
            }

            // Password check
            val passwordError = validateSignInPassword(password)
            if (passwordError != null) {
                _uiState.value = _uiState.value.copy(error = passwordError)
                return@launch
            }

            // Check for lockout
            if (_uiState.value.lockoutRemaining > 0) {
                 // The message is formatted with the seconds left, read from the same state that
                 // the countdown updates.
                 _uiState.value = _uiState.value.copy(error = getApplication<Application>().getString(R.string.account_locked_out, _uiState.value.lockoutRemaining))
                 return@launch
            }

            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                // Explicit login reset
                val status = uiState.value.syncStatus
                // The status read here is the screen's mirrored copy, not SyncManager's own. When
                // it reads OFFLINE, SyncManager's status is reset before the attempt.
                if (status == SyncManagerState.OFFLINE) {
                    SyncManager.resetStatus()
                }

                // Rule: If signing into a DIFFERENT account, prompt for wipe
                val currentEmail = SupabaseConfig.getCurrentUserEmail()
                // Emails that differ only in letter case count as the same account. A null or
                // blank stored email goes straight to sign-in. Otherwise the flow stops here and
                // waits for confirmWipeAndLogin or cancelWipe, and the password is not used yet.
                if (!currentEmail.isNullOrBlank() && currentEmail.lowercase() != email.lowercase()) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        showWipeConfirm = true
                    )
                    return@launch
                }

                // Standard login
                performSignIn(email, password)
            } catch (e: Exception) {
                // Failures are counted only after validation and the lockout check pass, so
                // malformed input and attempts made while locked out never add to the count. A
                // lockout starts on every fifth failure: 5, 10, 15. performSignIn has already
                // counted a failure it rethrows, so it is not counted twice here.
                handleLoginError(e)
            }
        }
    }

    /**
     * A failure is counted both when SupabaseConfig.signIn returns false and when it throws, and a
     * count that reaches a multiple of MAX_ATTEMPTS starts a lockout. A false result shows
     * login_failed here, while an exception is rethrown to the caller's handleLoginError. Both
     * callers set isLoading beforehand, and on success it stays set until the launched
     * checkAuthentication clears it.
     */
    private suspend fun performSignIn(email: String, password: String) {
        try {
            val success = SupabaseConfig.signIn(email, password)
            if (success) {
                failedAttempts = 0
                // Short pause before re-checking authentication
                kotlinx.coroutines.delay(500)
                checkAuthentication()
                // This runs before the launched auth check completes, so it reads the preferences
                // as they are right after sign-in.
                refreshUiStateFromConfig()
            } else {
                failedAttempts++
                if (failedAttempts >= MAX_ATTEMPTS && failedAttempts % MAX_ATTEMPTS == 0) {
                    startLockout()
                }
                _uiState.value = _uiState.value.copy(isLoading = false, error = getApplication<Application>().getString(R.string.login_failed))
            }
        } catch (e: Exception) {
            failedAttempts++
            if (failedAttempts >= MAX_ATTEMPTS && failedAttempts % MAX_ATTEMPTS == 0) {
                startLockout()
            }
            throw e
        }
    }

    /**
     * Runs when the user accepts wiping local data to switch accounts. It clears local data, runs
     * the full setup again, then signs in with the email and password held in the form fields.
     * SyncManager.transitioning and isWipingData stay set for the wipe, and isWipingData keeps the
     * sync collectors from writing into the state. The delays hold each progress value from 0.1 to
     * 1.0 on screen for a set time. Any exception, including one from sign-in, clears both flags
     * and goes to handleLoginError.
     */
    fun confirmWipeAndLogin() {
        viewModelScope.launch {
            try {
                val email = uiState.value.authEmail
                val password = uiState.value.authPassword

                // Flag transition mode for the duration of the wipe
                SyncManager.transitioning = true

                // Start immediate feedback
                _uiState.value = _uiState.value.copy(isWipingData = true, showWipeConfirm = false, wipingProgress = 0.1f)
                kotlinx.coroutines.delay(400)
                _uiState.value = _uiState.value.copy(wipingProgress = 0.4f)

                SupabaseConfig.clearLocalData()

                _uiState.value = _uiState.value.copy(wipingProgress = 0.7f)
                // initializeData cancels and relaunches every collector and gets a new database
                // handle. This coroutine is not a child of observersJob, so that cancellation does
                // not stop it.
                initializeData()
                kotlinx.coroutines.delay(400)

                // Finalize
                _uiState.value = _uiState.value.copy(wipingProgress = 1.0f)
                kotlinx.coroutines.delay(300)
                
                // Close overlay and turn off transition mode
                _uiState.value = _uiState.value.copy(isWipingData = false)
                // Both flags are cleared before sign-in starts, so sync status updates reach the
                // screen again during sign-in.
                SyncManager.transitioning = false

                // Trigger real sign-in
                _uiState.value = _uiState.value.copy(isLoading = true)
                performSignIn(email, password)
            } catch (e: Exception) {
                SyncManager.transitioning = false
                _uiState.value = _uiState.value.copy(isWipingData = false)
                handleLoginError(e)
            }
        }
    }

    /**
     * Only the prompt is dismissed. The form fields stay filled, so the user can edit them and try
     * again.
     */
    fun cancelWipe() {
        _uiState.value = _uiState.value.copy(showWipeConfirm = false)
    }

    /**
     * An error counts as the server being unreachable when its message contains "timeout" or
     * "connect" in any letter case, or when it is a ConnectException. Everything else, including
     * another exception type with a null message, shows login_failed. Example: "Connection
     * refused" contains "connect" and shows server_unreachable. isLoading is cleared either way.
     */
    private fun handleLoginError(e: Exception) {
        val isUnreachable = e.message?.contains("timeout", ignoreCase = true) == true || 
                            e.message?.contains("connect", ignoreCase = true) == true ||
                            e is ConnectException
        
        val errorMsg = if (isUnreachable) {
            getApplication<Application>().getString(R.string.server_unreachable)
        } else {
            getApplication<Application>().getString(R.string.login_failed)
        }
        
        _uiState.value = _uiState.value.copy(isLoading = false, error = errorMsg)
    }

    /**
     * The checks run in order and the first failure wins: email, password strength, match with the
     * confirmation, then full name. Success sets isSignUpSuccess, and the form passwords stay
     * until resetSignUpSuccess clears them. A thrown error shows its raw message, or
     * server_unreachable when the message is null. Sign-up failures never add to failedAttempts.
     */
    fun signUp(email: String, password: String, confirmPassword: String, fullName: String) {
        viewModelScope.launch {
            val context = getApplication<Application>()
            
            // Rule Check: Email
            val emailError = validateEmail(email)
            if (emailError != null) {
                _uiState.value = _uiState.value.copy(error = emailError)
                return@launch
            }
            
            // Rule Check: Password Strength
            val passwordError = validateSignUpPassword(password)
            if (passwordError != null) {
                _uiState.value = _uiState.value.copy(error = passwordError)
                return@launch
            }
            
            // Rule Check: Password Match
            if (password != confirmPassword) {
                _uiState.value = _uiState.value.copy(error = context.getString(R.string.password_mismatch))
                return@launch
            }

            // Rule Check: Full Name Required
            if (fullName.isBlank()) {
                // The message joins the localized field label with a fixed English suffix.
                _uiState.value = _uiState.value.copy(error = context.getString(R.string.full_name) + " is required")
                return@launch
            }

            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val success = SupabaseConfig.signUp(email, password, fullName)
                if (success) {
                    _uiState.value = _uiState.value.copy(isLoading = false, error = null, isSignUpSuccess = true)
                } else {
                    _uiState.value = _uiState.value.copy(isLoading = false, error = context.getString(R.string.signup_failed))
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: context.getString(R.string.server_unreachable))
            }
        }
    }

    /**
     * Only the email format is checked locally. Success sets isResetSuccess, which stays set until
     * hideForgotPassword clears it. A thrown error shows its message, or server_unreachable when
     * it has none.
     */
    fun sendPasswordReset(email: String) {
        viewModelScope.launch {
            // Rule Check: Email format
            val emailError = validateEmail(email)
            if (emailError != null) {
                _uiState.value = _uiState.value.copy(error = emailError)
                return@launch
            }

            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                SupabaseConfig.resetPasswordForEmail(email)
                _uiState.value = _uiState.value.copy(isLoading = false, isResetSuccess = true)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: getApplication<Application>().getString(R.string.server_unreachable))
            }
        }
    }

    /**
     * Ignored when signed out, so the toggle then changes neither SupabaseConfig nor the UI.
     * Afterwards the UI reads the value back from SupabaseConfig, so it shows what was stored
     * rather than the requested value.
     */
    fun setSyncEnabled(enabled: Boolean) {
        if (_uiState.value.isAuthenticated) {
            SupabaseConfig.isSyncUserEnabled = enabled
            refreshUiStateFromConfig()
        }
    }

    /**
     * SupabaseConfig is written first and then the state is set directly, so the screen changes
     * without waiting for a flow to emit. setDarkMode and setSyncFrequency below follow the same
     * order.
     */
    fun setLanguage(language: String) {
        SupabaseConfig.selectedLanguage = language
        _uiState.value = _uiState.value.copy(selectedLanguage = language)
    }
    
    fun setDarkMode(mode: String) {
        SupabaseConfig.darkMode = mode
        _uiState.value = _uiState.value.copy(darkMode = mode)
    }
    
    fun setSyncFrequency(frequency: String) {
        SupabaseConfig.syncFrequency = frequency
        _uiState.value = _uiState.value.copy(syncFrequency = frequency)
    }


    /**
     * Works on a copy of the stored set and writes the whole set back. Adding a code starts a
     * background fetch of its holidays, and removing one fetches nothing. Example: stored {"FR"}
     * toggled with "DE" gives {"FR", "DE"} and a fetch for "DE"; toggling "FR" next gives {"DE"}.
     */
    fun toggleHolidayCountry(countryCode: String) {
        val current = SupabaseConfig.holidayCountryCodes.toMutableSet()
        if (current.contains(countryCode)) {
            current.remove(countryCode)
        } else {
            current.add(countryCode)
            fetchHolidays(countryCode)
        }
        SupabaseConfig.holidayCountryCodes = current
        _uiState.value = _uiState.value.copy(selectedHolidayCountryCodes = current)
    }

    /**
     * Fetches the current and the next calendar year at the same time and waits for both. The
     * finally block runs whether they succeed or fail. It clears isHolidaysSyncing and raises the
     * settings-changed signal, which the collector in startObservers turns into a full preference
     * refresh.
     */
    private fun fetchHolidays(countryCode: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isHolidaysSyncing = true)
            try {
                val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
                
                // Launch both fetches in parallel
                val currentYearFetch = async { SupabaseConfig.fetchHolidays(countryCode, year) }
                val nextYearFetch = async { SupabaseConfig.fetchHolidays(countryCode, year + 1) }
                
                currentYearFetch.await()
                nextYearFetch.await()
            } catch (e: Exception) {
                // Failures are ignored; the syncing flag is reset below
            } finally {
                _uiState.value = _uiState.value.copy(isHolidaysSyncing = false)
                // Notify listeners once both fetches are done
                 SupabaseConfig.notifySettingsChanged()
            }
        }
    }

    /**
     * Clears the typed password and sets the form email to whatever SupabaseConfig still reports
     * after sign-out, or to empty when it reports none. It then runs the auth check again to
     * update isAuthenticated and the account email.
     */
    fun signOut() {
        viewModelScope.launch {
            SupabaseConfig.signOut()
            val email = SupabaseConfig.getCurrentUserEmail()
            _uiState.value = _uiState.value.copy(
                authPassword = "",
                authEmail = email ?: ""
            )
            // Immediately check auth status again to reflect any changes from SupabaseConfig
            checkAuthentication()
        }
    }

    /**
     * Clears local data and runs the full setup again under the wipe overlay, like
     * confirmWipeAndLogin but with no sign-in. isSyncing is forced false at the start and true at
     * the end, while isWipingData blocks the isSyncing collector. The forced true stays until that
     * collector receives a new value.
     */
    fun wipeLocalData() {
        // Prevent double-trigger while already wiping
        if (_uiState.value.isWipingData) return

        viewModelScope.launch {
            // Flag transition mode during wipe/reinit
            SyncManager.transitioning = true

            // Signal to UI that wipe is starting
            _uiState.value = _uiState.value.copy(isWipingData = true, isSyncing = false, wipingProgress = 0.1f)
            kotlinx.coroutines.delay(300)

            // Wipe all local data
            _uiState.value = _uiState.value.copy(wipingProgress = 0.5f)
            SupabaseConfig.clearLocalData()
            kotlinx.coroutines.delay(300)

            // Reinitialize data
            initializeData()
            _uiState.value = _uiState.value.copy(wipingProgress = 1.0f)
            kotlinx.coroutines.delay(300)

            // Close overlay, done
            _uiState.value = _uiState.value.copy(isWipingData = false, isSyncing = true)
            SyncManager.transitioning = false
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Counts device contacts by querying only the _ID column and reading the cursor's row count,
     * and a null cursor counts as zero. The count feeds the confirmation dialog, and nothing is
     * written.
     */
    fun previewImportContacts() {
        viewModelScope.launch {
            try {
                val contentResolver = getApplication<Application>().contentResolver
                val projection = arrayOf(
                    android.provider.ContactsContract.Contacts._ID
                )
                val cursor = contentResolver.query(
                    android.provider.ContactsContract.Contacts.CONTENT_URI,
                    projection,
                    null,
                    null,
                    null
                )
                val count = cursor?.count ?: 0
                cursor?.close()
                _uiState.value = _uiState.value.copy(
                    showImportConfirm = true,
                    pendingImportCount = count
                )
            } catch (e: Exception) {
                println("DEBUG_CONTACT: Preview failed: ${e.message}")
                // Shown in the import result dialog, as a failed import is.
                _uiState.value = _uiState.value.copy(showImportResult = true, importResultText = "✗ ${e.message}")
            }
        }
    }

    fun dismissImportConfirm() {
        _uiState.value = _uiState.value.copy(showImportConfirm = false)
    }

    fun dismissImportResult() {
        _uiState.value = _uiState.value.copy(showImportResult = false, importResultText = null)
    }

    /**
     * Imports device contacts into the local contact repository, merging a device contact into an
     * existing one when they match. For each device contact it makes separate queries for the
     * structured name, phones, emails and postal address, then builds one Contact and saves it.
     * Existing contacts are loaded once before the loop, so contacts saved in this run are never
     * match targets for later device contacts.
     */
    fun confirmImportContacts() {
        // The confirm dialog closes and the previous result text is cleared before work starts, so
        // an old result is not shown during the import.
        _uiState.value = _uiState.value.copy(showImportConfirm = false, importResultText = null)
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isImporting = true)
            try {
                val context = getApplication<Application>()

                val contentResolver = context.contentResolver
                val contactRepo = SupabaseConfig.getContactRepository()
                val existingContacts = contactRepo.getAll().toMutableList()

                val cursor = contentResolver.query(android.provider.ContactsContract.Contacts.CONTENT_URI, null, null, null, null)
                var addedCount = 0
                var mergedCount = 0

                cursor?.use { contactCursor ->
                    val idIdx = contactCursor.getColumnIndex(android.provider.ContactsContract.Contacts._ID)
                    val displayNameIdx = contactCursor.getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME)
                    // Falls back to DISPLAY_NAME_PRIMARY when the cursor has no DISPLAY_NAME
                    // column.
                    val nameIdx = if (displayNameIdx == -1) {
                        contactCursor.getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)
                    } else {
                        displayNameIdx
                    }

                    // If the id or name column is missing, nothing is imported and both counts
                    // stay zero.
                    if (idIdx != -1 && nameIdx != -1) {
                        // Ids of local contacts already merged in this run. Each local contact
                        // takes in at most one device contact, so two similar device entries give
                        // one merge and, unless some other local contact matches, one new contact.
                        val processedExisting = mutableSetOf<String>()
                        while (contactCursor.moveToNext()) {
                            // Rows with a null id or a null or blank name are skipped.
                            val contactId = contactCursor.getString(idIdx) ?: continue
                            val fullName = contactCursor.getString(nameIdx) ?: continue
                            if (fullName.isBlank()) continue

                            var dpFirstName = ""
                            var dpLastName = ""
                            var dpPhone = ""
                            var dpHomePhone = ""
                            var dpWorkPhone = ""
                            var dpEmail = ""
                            var dpAddress = ""
                            var dpCity = ""
                            var dpState = ""
                            var dpCountry = ""
                            var dpZip = ""

                            // Only the first structured-name row is read, and later rows are
                            // ignored.
                            val nameCursor = contentResolver.query(
                                android.provider.ContactsContract.Data.CONTENT_URI,
                                arrayOf("data2", "data3"), // FIRST, LAST
                                "contact_id = ? AND mimetype = ?",
                                arrayOf(contactId, android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE), null)
                            nameCursor?.use {
                                if (it.moveToFirst()) {
                                    dpFirstName = it.getString(0) ?: ""
                                    dpLastName = it.getString(1) ?: ""
                                }
                            }

                            // Used when the device has no structured name: the display name splits
                            // at the first space. "Mary Ann Lee" gives first "Mary" and last "Ann
                            // Lee", and "Cher" gives first "Cher" with an empty last name.
                            if (dpFirstName.isBlank() && dpLastName.isBlank()) {
                                val split = fullName.split(" ", limit = 2)
                                dpFirstName = split.firstOrNull() ?: ""
                                dpLastName = if (split.size > 1) split[1] else ""
                            }

                            val phones = contentResolver.query(
                                android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                arrayOf(contactId), null)
                            // Mobile numbers go to cellphone, and home and work numbers to their
                            // own fields. Any other type fills cellphone only while it is empty,
                            // and a later mobile number still replaces it. Within one type, later
                            // rows overwrite earlier ones, so of two mobile numbers the last is
                            // kept.
                            phones?.use { p ->
                                val numIdx = p.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER)
                                val typeIdx = p.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE)
                                while (p.moveToNext()) {
                                    val rawNum = p.getString(numIdx) ?: continue
                                    val type = p.getInt(typeIdx)
                                    when (type) {
                                        android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> dpHomePhone = rawNum
                                        android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> dpPhone = rawNum
                                        android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> dpWorkPhone = rawNum
                                        else -> if (dpPhone.isEmpty()) dpPhone = rawNum
                                    }
                                }
                            }

                            // Email check
                            val emails = contentResolver.query(
                                android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                arrayOf(contactId), null)
                            // Only the first email row is used.
                            emails?.use { e ->
                                val emailIdx = e.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS)
                                if (e.moveToFirst()) {
                                    dpEmail = e.getString(emailIdx) ?: ""
                                }
                            }

                            // Address check
                            val addrCursor = contentResolver.query(
                                android.provider.ContactsContract.Data.CONTENT_URI,
                                arrayOf("data4", "data7", "data8", "data9", "data10"),
                                "contact_id = ? AND mimetype = ?",
                                arrayOf(contactId, android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE), null)
                            // Only the first postal row is used. Its five requested columns are
                            // read by position into address, city, state, zip and country, in that
                            // order.
                            addrCursor?.use { a ->
                                if (a.moveToFirst()) {
                                    dpAddress = a.getString(0) ?: ""
                                    dpCity = a.getString(1) ?: ""
                                    dpState = a.getString(2) ?: ""
                                    dpZip = a.getString(3) ?: ""
                                    dpCountry = a.getString(4) ?: ""
                                }
                            }

                            // Determine if this should be an UPDATE or a NEW ENTRY
                            // Find a local contact that matches by Name OR essential info (Email/Phone)
                            val dpClearPhone = { p: String -> p.replace("[^0-9]".toRegex(), "") }
                            
                            // The first local contact in list order that is not yet used and
                            // passes any one test is taken. The tests are: same email ignoring
                            // case; same digits-only cellphone, home or work number, each compared
                            // with the same slot; or same first and last name ignoring case. Names
                            // are compared after the 30-character cut used when saving, so a
                            // contact imported earlier with a long name still matches. Example:
                            // device "+1 (555) 010-2000" and local "15550102000" both reduce to
                            // "15550102000".
                            val existingMatch = existingContacts.find { existing ->
                                !processedExisting.contains(existing.id) && (
                                    (dpEmail.isNotBlank() && existing.email.equals(dpEmail, ignoreCase = true)) ||
                                    (dpPhone.isNotBlank() && dpClearPhone(existing.cellphone) == dpClearPhone(dpPhone)) ||
                                    (dpHomePhone.isNotBlank() && dpClearPhone(existing.homePhone) == dpClearPhone(dpHomePhone)) ||
                                    (dpWorkPhone.isNotBlank() && dpClearPhone(existing.workPhone) == dpClearPhone(dpWorkPhone)) ||
                                    (dpFirstName.isNotBlank() && existing.firstName.equals(dpFirstName.take(30), ignoreCase = true) && existing.lastName.equals(dpLastName.take(30), ignoreCase = true))
                                )
                            }
                            
                            // The match is marked as used before the skip check below. A matched
                            // contact is never skipped, because the skip applies only when nothing
                            // matched.
                            if (existingMatch != null) {
                                processedExisting.add(existingMatch.id)
                            }
                            
                            // SKIP CONTACTS that have absolutely NO meaningful data (Names, phones, or emails)
                            if (existingMatch == null && 
                                dpFirstName.isBlank() && 
                                dpEmail.isBlank() && 
                                dpPhone.isBlank() && 
                                dpHomePhone.isBlank() && 
                                dpWorkPhone.isBlank()) continue

                            // New ids join the current time with the running added count, so
                            // contacts created in the same millisecond still differ, for example
                            // "new_T_0" and "new_T_1" for one time value T. A merge keeps the
                            // local id, so the save targets that contact's id.
                            val finalId = existingMatch?.id ?: "new_${currentTimeMillis()}_$addedCount"
                            
                            // Truncate Name/Phone data to maximum field lengths
                            val safeFirst = dpFirstName.take(30)
                            val safeLast = dpLastName.take(30)
                            // Phones are normalized before they are cut, so "+1 (555) 010-2000" is
                            // stored as "+15550102000". Only the digits and a leading plus count
                            // toward the 28-character limit.
                            val safeCell = normalizePhone(dpPhone).take(28)
                            val safeHome = normalizePhone(dpHomePhone).take(28)
                            val safeWork = normalizePhone(dpWorkPhone).take(28)
                            val safeEmail = dpEmail.take(58)

                            // On a merge, names, phones and email are replaced by the device
                            // values, even when those are blank. Address fields keep the local
                            // value only when the device value is blank. Company, type, note and
                            // relationship are always kept, and updatedAt is set to now.
                            val contactToSave = com.brinorel.lifecompanion.data.models.Contact(
                                id = finalId,
                                lastName = safeLast,
                                firstName = safeFirst,
                                company = existingMatch?.company ?: "",
                                homePhone = safeHome,
                                workPhone = safeWork,
                                cellphone = safeCell,
                                email = safeEmail,
                                type = existingMatch?.type ?: "na",
                                address1 = dpAddress.ifBlank { existingMatch?.address1 ?: "" },
                                city = dpCity.ifBlank { existingMatch?.city ?: "" },
                                state = dpState.ifBlank { existingMatch?.state ?: "" },
                                country = dpCountry.ifBlank { existingMatch?.country ?: "" },
                                zipCode = dpZip.ifBlank { existingMatch?.zipCode ?: "" },
                                note = existingMatch?.note ?: "",
                                relationship = existingMatch?.relationship ?: "",
                                updatedAt = currentTimeMillis()
                            )
                            contactRepo.save(contactToSave)

                            // Each saved contact counts once, as added when it had no match and as
                            // merged when it did.
                            if (existingMatch == null) addedCount++ else mergedCount++
                        }
                    }
                }
                // The result text holds both counts as "added|merged", for example "3|1" for three
                // new contacts and one merge. A failure instead writes "✗ " followed by the
                // exception message.
                _uiState.value = _uiState.value.copy(
                    showImportResult = true,
                    importResultText = "$addedCount|$mergedCount"
                )
                // Contact sync is requested only when the user has sync enabled.
                if (SupabaseConfig.isSyncUserEnabled) {
                    SyncManager.syncRepository("contact")
                }
            } catch (e: Exception) {
                println("DEBUG_CONTACT: Import failed: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    showImportResult = true,
                    importResultText = "✗ ${e.message}"
                )
            } finally {
                // isImporting is cleared in finally, after success and after failure alike.
                _uiState.value = _uiState.value.copy(isImporting = false)
            }
        }
    }


    /**
     * Keeps only the digits, then puts back a plus sign if the trimmed input began with one; blank
     * input returns empty. Example: " +33 1 23 45" gives "+3312345", and "(555) 010" gives
     * "555010". A plus sign anywhere else in the string is dropped.
     */
    private fun normalizePhone(phone: String): String {
        if (phone.isBlank()) return ""
        val clean = phone.filter { it.isDigit() }
        // Preserve leading + if present
        return if (phone.trimStart().startsWith("+")) "+$clean" else clean
    }
}
