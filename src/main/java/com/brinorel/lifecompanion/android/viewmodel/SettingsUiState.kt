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
    val isLoading: Boolean = false,
    val userEmail: String? = null,
    val profileNickname: String? = null,
    val profileAvatarUrl: String? = null,
    val avatarPreviewUrl: String? = null,
    val profileFullname: String? = null,
    val error: String? = null,
    val authEmail: String = "",
    val authPassword: String = "",
    val authConfirmPassword: String = "",
    // Sync
    val isSyncing: Boolean = false,
    val syncStatus: SyncManagerState = SyncManagerState.IDLE,
    val lastSyncError: String? = null,
    // Holidays
    val selectedHolidayCountryCodes: Set<String> = SupabaseConfig.holidayCountryCodes,
    val isHolidaysSyncing: Boolean = false,
    val allCountries: List<CountryCode> = emptyList(),
    // Wipe
    val isWipingData: Boolean = false,
    val wipeSuccess: Boolean = false,
    val showWipeConfirm: Boolean = false,
    val wipingProgress: Float = 0f,
    // Forgot Password
    val isForgotPasswordMode: Boolean = false,
    val resetEmail: String = "",
    val isResetSuccess: Boolean = false,
    // Sign-up confirmation
    val isSignUpSuccess: Boolean = false,
    // Login lockout
    val lockoutRemaining: Int = 0,
    // Contact import
    val pendingImportCount: Int = 0,
    val showImportConfirm: Boolean = false,
    val showImportResult: Boolean = false,
    val isImporting: Boolean = false,
    val importResultText: String? = null,
)
