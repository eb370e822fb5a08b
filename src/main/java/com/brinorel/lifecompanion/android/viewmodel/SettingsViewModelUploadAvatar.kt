package com.brinorel.lifecompanion.android.viewmodel

import android.util.Base64

import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.utils.SupabaseConfig

internal suspend fun SettingsViewModel.uploadAvatarBody(bytes: ByteArray) {
    val userId = SupabaseConfig.currentUserId
    if (userId == "GUEST") return
    
    try {
        val compressedBytes = SupabaseConfig.profileRepository.compressAvatar(bytes)
        // NO_WRAP keeps the Base64 text on one line, so the data URL has no line breaks.
        val base64 = Base64.encodeToString(compressedBytes, Base64.NO_WRAP)
        val dataUrl = "data:image/jpeg;base64,$base64"
        
        _uiState.value = _uiState.value.copy(avatarDataUrl = dataUrl)

        val currentProfile = SupabaseConfig.profileRepository.getProfileLocally(userId)
            ?: Profile(userId)
            
        // The whole data URL, not a remote link, is saved as avatarUrl.
        val updatedProfile = currentProfile.copy(avatarUrl = dataUrl)
        SupabaseConfig.profileRepository.updateProfile(updatedProfile)
    } catch (e: Exception) {
        _uiState.value = _uiState.value.copy(errorMessage = "Error processing avatar: ${e.message}")
    }
}
