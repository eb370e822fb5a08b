/*
 * Builds the profile list for a set of participant ids. It reads the local profile table first.
 * When user sync is on and a session exists, it fetches the cloud rows instead, caches them
 * locally and returns them. If the cloud request throws, the local result is the answer.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest

/**
 * Loads participant profiles: local first, then from the cloud when user sync is enabled and authenticated.
 */
internal class ParticipantProfilesLoader(
    private val participantIds: List<String>,
    private val repository: DiscussionRepository
) {
    suspend fun load(): List<Profile> {
        if (participantIds.isEmpty()) return emptyList()

        // Ids with no local row are dropped, so the list may be shorter than participantIds.
        // Splitting an empty string gives [""], so an empty stored value maps to an empty list
        // instead.
        val localProfiles = participantIds.mapNotNull { id ->
            repository.profileQueries.selectProfile(id).executeAsOneOrNull()?.let { p ->
                Profile(
                    id = p.id,
                    fullName = p.fullName,
                    email = p.email,
                    avatarUrl = p.avatarUrl,
                    nickname = p.nickname,
                    language = p.language,
                    defaultCurrency = p.defaultCurrency,
                    holidayCountries = if (p.holidayCountries.isEmpty()) emptyList() else p.holidayCountries.split(",")
                )
            }
        }

        if (SupabaseConfig.isSyncUserEnabled && SupabaseConfig.isAuthenticated) {
            try {
                // Fetches every cloud profile whose id is in participantIds in one request.
                val cloudProfiles = SupabaseConfig.client.postgrest.from("profiles")
                    .select {
                        filter { isIn("id", participantIds) }
                    }.decodeList<Profile>()
                // Each profile is written to the local table. A missing language, currency or
                // holiday list is stored as "en", "USD" or an empty string.
                cloudProfiles.forEach { p ->
                    repository.profileQueries.insertProfile(
                        id = p.id,
                        fullName = p.fullName,
                        nickname = p.nickname,
                        email = p.email,
                        avatarUrl = p.avatarUrl,
                        language = p.language ?: "en",
                        defaultCurrency = p.defaultCurrency ?: "USD",
                        holidayCountries = p.holidayCountries?.joinToString(",") ?: ""
                    )
                }
                // The cloud list is returned even if it has fewer profiles than the local one.
                // Local data is used only when sync is off, no session exists, or the fetch or an
                // insert throws.
                return cloudProfiles
            } catch (_: Exception) {
                // fall through to local profiles
            }
        }
        return localProfiles
    }
}
