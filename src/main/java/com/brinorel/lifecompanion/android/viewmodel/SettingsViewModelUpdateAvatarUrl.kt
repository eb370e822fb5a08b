package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.SyncManagerState
import com.brinorel.lifecompanion.utils.SupabaseConfig

internal suspend fun SettingsViewModel.updateAvatarUrlBody(url: String) {
    val userId = SupabaseConfig.currentUserId
    // Guest sessions have no stored profile, so nothing is changed or shown for them.
    if (userId == "GUEST") return

    val currentProfile = SupabaseConfig.profileRepository.getProfileLocally(userId)
        ?: Profile(userId)

    val updatedProfile = currentProfile.copy(avatarUrl = url)
    // The screen shows the new URL before the save, so it stays visible even if the sync fails.
    _uiState.value = _uiState.value.copy(avatarUrl = url)

    try {
        SupabaseConfig.profileRepository.updateProfile(updatedProfile)
    } catch (e: Exception) {
        val errorMsg = when (SyncManager.syncStatus.value) {
            SyncManagerState.OFFLINE -> "Avatar saved locally (Offline)"
            else -> "Failed to sync avatar to cloud"
        }
        _uiState.value = _uiState.value.copy(errorMessage = errorMsg)
    } finally {
        // Runs whether the update succeeded or threw.
        refreshProfile()
    }
}
