package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.utils.SupabaseConfig

/**
 * Refresh profile from Supabase unless the current user is a guest.
 */
private suspend fun SettingsViewModel.refreshProfileIfSignedIn() {
    val uid = SupabaseConfig.currentUserId
    // The "GUEST" id skips both the remote fetch and the local refresh.
    if (uid != "GUEST") {
        SupabaseConfig.profileRepository.fetchAndApplyProfile(uid)
        // Runs only after fetchAndApplyProfile has returned.
        refreshProfile()
    }
}
