package com.brinorel.lifecompanion.utils

import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.db.DatabaseFactory
import io.github.jan.supabase.auth.auth

actual suspend fun SupabaseConfig.clearLocalData() {
    println("DEBUG_WIPE: Starting comprehensive local wipeout...")
    // Stop syncing before the session is ended and the database is deleted below.
    SyncManager.stop()
    try {
        val currentUserId = currentUserId
        val session = client.auth.currentSessionOrNull()
        if (session != null) userSessionRepository.endSession(session.accessToken)
        if (currentUserId != "GUEST") userSessionRepository.endUserSessions(currentUserId)
        // Failures in server-side cleanup are ignored, so the local wipe always runs, even
        // offline.
        client.auth.signOut()
    } catch (e: Exception) {}

    _authFlow.value = false
    DatabaseFactory.deleteDatabase()
    _database = null; _calendarRepository = null; _todoRepository = null
    _memoRepository = null; _contactRepository = null; _countryRepository = null
    _holidayRepository = null; _chatRepository = null; _chatConnectionRepository = null
    _chatMessageRepository = null; _profileRepository = null; _discussionRepository = null
    _discussionCommentRepository = null; _usageRepository = null; _fmsRepository = null

    LocalImageManager.clearAll()

    // Language and theme survive the wipe
    val currentLanguage = selectedLanguage
    val currentTheme = darkMode
    
    // Every other setting is dropped here, including last_authenticated_user_email.
    settings.clear()
    settings.putString("selected_language", currentLanguage)
    settings.putString("dark_mode", currentTheme)
    settings.putBoolean("offline_seen", true)

    // Kept in step with the offline_seen flag stored just above.
    _offlineSeen.value = true
    _chatActivityCount.value = 0; _discussionActivityCount.value = 0
    _chatUnreadMap.value = emptyMap(); _topicUnreadMap.value = emptyMap()
    println("DEBUG_WIPE: Complete local wipeout finished.")
}
