package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.CoroutineScope

internal class AuthObserver(private val viewModel: SettingsViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        SupabaseConfig.authFlow.collect { authenticated ->
            val userId = SupabaseConfig.currentUserId
            
            // Fetch profile if authenticated
            if (authenticated && userId != "GUEST") {
                // Awaited before the local read below, so that read follows the fetch.
                SupabaseConfig.profileRepository.fetchAndApplyProfile(userId)
            }
            
            val profile = if (authenticated && userId != "GUEST") {
                SupabaseConfig.profileRepository.getProfileLocally(userId)
            } else null

            // Guests and signed-out users get null profile fields, clearing any previous user's
            // values.
            viewModel._uiState.value = viewModel._uiState.value.copy(
                isAuthenticated = authenticated,
                userEmail = SupabaseConfig.getCurrentUserEmail(),
                nickname = profile?.nickname,
                avatarUrl = profile?.avatarUrl,
                fullName = profile?.fullName
            )
            // Refresh runs after the auth fields are set.
            viewModel.refreshUiStateFromConfig()
        }
    }
}
