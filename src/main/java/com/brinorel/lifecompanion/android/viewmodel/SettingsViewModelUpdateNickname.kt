package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.SyncManagerState
import com.brinorel.lifecompanion.utils.SupabaseConfig

internal suspend fun SettingsViewModel.updateNicknameBody(nickname: String) {
    val userId = SupabaseConfig.currentUserId
    if (userId == "GUEST") return

    val currentProfile = SupabaseConfig.profileRepository.getProfileLocally(userId)
        ?: Profile(userId)

    // With no local profile, a blank one for this user receives the nickname.
    val updatedProfile = currentProfile.copy(nickname = nickname)
    _uiState.value = _uiState.value.copy(nickname = nickname)

    try {
        SupabaseConfig.profileRepository.updateProfile(updatedProfile)
    } catch (e: Exception) {
        val errorMsg = when (SyncManager.syncStatus.value) {
            // When offline, a failed sync clears errorMessage instead of setting one, so no error
            // shows.
            SyncManagerState.OFFLINE -> null
            else -> "Failed to sync nickname to cloud"
        }
        _uiState.value = _uiState.value.copy(errorMessage = errorMsg)
    } finally {
        refreshProfile()
    }
}
