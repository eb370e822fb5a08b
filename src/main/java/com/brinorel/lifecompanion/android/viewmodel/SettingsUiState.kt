package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.CountryCode
import com.brinorel.lifecompanion.data.repository.SyncManagerState
import com.brinorel.lifecompanion.utils.SupabaseConfig

/** Immutable UI state for the Settings screen. */
data class SettingsUiState(
    // Preferences
    val isSyncEnabled: Boolean = SupabaseConfig.isSyncUserEnabled,
    val selectedLanguage: String = SupabaseConfig.selectedLanguage,
    val darkMode: String = SupabaseConfig.darkMode,
    val syncFrequency: String = SupabaseConfig.syncFrequency,
    val calendarDefaultView: String = SupabaseConfig.calendarDefaultView,
    // Auth
    val isAuthenticated: Boolean = false,
    val isCheckingAuth: Boolean = false,
    val userEmail: String? = null,
    val userNickname: String? = null,
    val userAvatarUrl: String? = null,
    val pendingAvatarUrl: String? = null,
    val userFullName: String? = null,
    val authError: String? = null,
    val authEmail: String = "",
    val authPassword: String = "",
    val authConfirmPassword: String = "",
    // Sync
    val isSyncing: Boolean = false,
    val syncStatus: SyncManagerState = SyncManagerState.IDLE,
    val lastSyncError: String? = null,
    // Holidays
    val selectedHolidays: Set<String> = SupabaseConfig.holidayCountryCodes,
    val isFetchingHolidays: Boolean = false,
    val allCountries: List<CountryCode> = emptyList(),
    // Wipe
    val isWipingData: Boolean = false,
    val wipeSuccess: Boolean = false,
    val showWipeConfirmation: Boolean = false,
    val wipeProgress: Float = 0f,
    // Forgot Password
    val showForgotPassword: Boolean = false,
    val resetEmail: String = "",
    val resetSuccess: Boolean = false,
    // Sign-up confirmation
    val signUpSuccess: Boolean = false,
    // Login lockout
    val lockoutRemaining: Int = 0,
    // Contact import
    val importContactCount: Int = 0,
    val showImportConfirm: Boolean = false,
    val showImportResult: Boolean = false,
    val importResult: String? = null,
)
