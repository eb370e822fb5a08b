package com.brinorel.lifecompanion.utils

import io.github.jan.supabase.auth.auth

actual suspend fun SupabaseConfig.updateLastActivity(lastPage: String?) {
    val session = client.auth.currentSessionOrNull()
    // Calls made while signed out do nothing. A null lastPage is passed through.
    if (session != null) {
        userSessionRepository.updateSession(session.accessToken, lastPage)
    }
}
