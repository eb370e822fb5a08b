package com.brinorel.lifecompanion.utils

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserSession

actual suspend fun SupabaseConfig.collectAuthFlow() {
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
