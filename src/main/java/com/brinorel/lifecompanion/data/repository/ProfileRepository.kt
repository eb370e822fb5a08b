/*
 * Keeps a user's profile in step between the local SQL cache and the Supabase "profiles" table,
 * and copies the profile's settings into the shared SupabaseConfig state. Reads come only from the
 * local cache, where holiday countries are stored as one comma-joined string. fetchAndApplyProfile
 * pulls the server row through fetchProfile, caches it, then applies its settings. updateProfile
 * works in a fixed order: first the local tables, then the server row, then a propagation RPC. If
 * the server write fails, the local edit stays in place. The avatar methods pass image bytes
 * through LocalImageManager for compression.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.utils.LocalImageManager
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Instant

class ProfileRepository(private val db: LifeCompanionDatabase) {
    private val queries = db.appDatabaseQueries

    /**
     * Returns null when no row has this id. An empty holidayCountries string becomes an empty
     * list, because splitting "" on "," would give a list holding one empty string.
     */
    fun getProfileLocally(id: String): Profile? {
        return queries.selectProfile(id).executeAsOneOrNull()?.let {
            Profile(
                id = it.id,
                fullName = it.fullName,
                nickname = it.nickname,
                email = it.email,
                avatarUrl = it.avatarUrl,
                language = it.language,
                defaultCurrency = it.defaultCurrency,
                holidayCountries = if (it.holidayCountries.isEmpty()) emptyList() else it.holidayCountries.split(",")
            )
        }
    }

    /**
     * Every exception is caught and only logged, so callers never see a failure. When fetchProfile
     * returns null, nothing is cached or applied. A null language or currency is cached as "en" or
     * "USD", and countries are joined, so ["US","FR"] is stored as "US,FR" and null as "".
     */
    suspend fun fetchAndApplyProfile(userId: String) = withContext(Dispatchers.Default) {
        try {
            // Load from Server
            val profile = fetchProfile(userId)
            if (profile != null) {
                // Cache Locally
                queries.insertProfile(
                    id = profile.id,
                    fullName = profile.fullName,
                    nickname = profile.nickname,
                    email = profile.email,
                    avatarUrl = profile.avatarUrl,
                    language = profile.language ?: "en",
                    defaultCurrency = profile.defaultCurrency ?: "USD",
                    holidayCountries = profile.holidayCountries?.joinToString(",") ?: ""
                )
                // Apply Settings
                applyProfileSettings(profile)
                println("DEBUG_PROFILE: Profile applied for $userId")
            }
        } catch (e: Exception) {
            println("DEBUG_PROFILE: Failed to fetch profile: ${e.message}")
        }
    }

    /**
     * Only the first decoded row is used. An empty result makes first() throw, and that exception,
     * like any network or decoding error, is turned into a null return.
     */
    suspend fun fetchProfile(userId: String): Profile? = withContext(Dispatchers.Default) {
        try {
            return@withContext SupabaseConfig.client.postgrest.from("profiles")
                .select(Columns.ALL) {
                    filter { eq("id", userId) }
                }
                .decodeList<Profile>()
                .first()
        } catch (e: Exception) {
            return@withContext null
        }
    }

    /**
     * A local failure is rethrown before the server is touched, and a server failure is rethrown
     * before the RPC runs. Only the RPC's own failure is swallowed.
     */
    suspend fun updateProfile(profile: Profile) = withContext(Dispatchers.Default) {
        // 1. Update Local Database first
        try {
            queries.insertProfile(
                id = profile.id,
                fullName = profile.fullName,
                nickname = profile.nickname,
                email = profile.email,
                avatarUrl = profile.avatarUrl,
                language = profile.language ?: "en",
                defaultCurrency = profile.defaultCurrency ?: "USD",
                holidayCountries = profile.holidayCountries?.joinToString(",") ?: ""
            )
            
            // Sync across other local tables
            val name = profile.displayName
            val avatar = profile.avatarUrl
            // The display name and avatar are copied into the discussion and forum author rows, so
            // local posts show the new values without a server round trip.
            SupabaseConfig.discussionRepository.updateLocalAuthor(profile.id, name, avatar)
            queries.updateForumAuthor(name, avatar, profile.id)
        } catch (e: Exception) {
            println("DEBUG_PROFILE: Local DB update failed: ${e.message}")
            throw e
        }

        // 2. Update Supabase (profiles table)
        try {
            // Null fields are left out of the payload, so they leave the matching server columns
            // as they were. Holiday countries and calendar view are never sent.
            val updatePayload = buildJsonObject {
                profile.fullName?.let { put("full_name", it) }
                profile.nickname?.let { put("nickname", it) }
                profile.avatarUrl?.let { put("avatar_url", it) }
                profile.language?.let { put("language", it) }
                profile.defaultCurrency?.let { put("default_currency", it) }
                // The timestamp comes from the device clock and is sent as an ISO-8601 instant
                // string.
                put("updated_at", Instant.fromEpochMilliseconds(currentTimeMillis()).toString())
            }
            println("DEBUG_PROFILE: Updating profile on server for ${profile.id}")
            SupabaseConfig.client.postgrest.from("profiles").update(updatePayload) {
                filter { eq("id", profile.id) }
            }
        } catch (e: Exception) {
            println("DEBUG_PROFILE: Server update failed: ${e.message}")
            val errorMsg = e.message?.lowercase() ?: ""
            // This check only adds a log hint; the exception is rethrown either way.
            if (errorMsg.contains("timeout") || errorMsg.contains("connection") || errorMsg.contains("504") || errorMsg.contains("413")) {
                 println("DEBUG_PROFILE: Detected potential payload size or timeout issue")
            }
            throw e
        }

        // 3. Trigger Server-side propagation RPC; its failure is only logged
        try {
            println("DEBUG_PROFILE: Triggering propagation RPC for ${profile.id}")
            SupabaseConfig.client.postgrest.rpc(
                "propagate_profile_update",
                buildJsonObject {
                    put("user_id", profile.id)
                    // The nickname falls back to the full name and then to an empty string, so the
                    // RPC always receives a string value.
                    put("new_nickname", profile.nickname ?: profile.fullName ?: "")
                    put("new_avatar_url", profile.avatarUrl ?: "")
                }
            )
        } catch (e: Exception) {
            println("DEBUG_PROFILE: Server propagation RPC failed: ${e.message}")
        }
    }

    /**
     * If compression throws, the original bytes come back unchanged, so the caller always gets
     * usable image data.
     */
    suspend fun compressAvatar(bytes: ByteArray): ByteArray {
        return withContext(Dispatchers.Default) {
            try {
                LocalImageManager.compressAvatar(bytes)
            } catch (e: Exception) {
                bytes
            }
        }
    }

    suspend fun uploadAvatar(bytes: ByteArray): String? = withContext(Dispatchers.Default) {
        val userId = SupabaseConfig.currentUserId
        // A guest session gets null before any image work is done.
        if (userId == "GUEST") return@withContext null
        try {
            // The compressed bytes are not uploaded; no URL is returned
            val compressedBytes = LocalImageManager.compressAvatar(bytes)
            return@withContext null
        } catch (e: Exception) {
            println("DEBUG_PROFILE: Avatar processing failed: ${e.message}")
        }
        return@withContext null
    }

    /**
     * Any language code other than "zh" or "fr", null included, maps to "English". A null or empty
     * holiday list keeps the previous country set, and toSet removes duplicate codes. A null
     * calendar view or currency keeps its prior value. Listeners are notified on every call, even
     * when nothing changed.
     */
    private fun applyProfileSettings(profile: Profile) {
        // 1. Language
        SupabaseConfig.selectedLanguage = when(profile.language) {
            "zh" -> "Chinese"
            "fr" -> "French"
            else -> "English"
        }
        
        // 2. Holiday Countries
        profile.holidayCountries?.let { codes ->
            if (codes.isNotEmpty()) {
                SupabaseConfig.holidayCountryCodes = codes.toSet()
            }
        }

        // 3. Calendar View
        profile.calendarView?.let {
            SupabaseConfig.calendarDefaultView = it
        }

        // 4. Currency
        profile.defaultCurrency?.let {
            SupabaseConfig.defaultCurrency = it
        }

        // Notify that settings changed
        SupabaseConfig.notifySettingsChanged()
    }
}
