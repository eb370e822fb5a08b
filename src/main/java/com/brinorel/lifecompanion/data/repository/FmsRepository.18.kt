package com.brinorel.lifecompanion.data.repository

import com.russhwolf.settings.Settings
import com.brinorel.lifecompanion.data.models.PasswordEntry
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FmsRepository(
    private val client: SupabaseClient,
    private val settings: Settings
) {
    
    suspend fun getPasswordPinHash(userId: String): String? {
        if (userId == "GUEST") return null
        return try {
            val response = client.postgrest["profiles"].select(Columns.list("pw_pin_hash")) {
                filter { eq("id", userId) }
            }
            val result = response.decodeList<JsonObject>().firstOrNull()
            // A missing row or null column yields null without the settings fallback, and a
            // successful fetch never refreshes the local copy.
            result?.get("pw_pin_hash")?.jsonPrimitive?.contentOrNull
        } catch (e: Exception) {
            println("FMS_DEBUG: getPasswordPinHash failed: ${e.message}")
            // Fallback to local settings if the fetch fails
            settings.getStringOrNull("pw_pin_hash_$userId")
        }
    }

    suspend fun updatePasswordPinHash(userId: String, hash: String?) {
        if (userId == "GUEST") return
        try {
            val updatePayload = buildJsonObject { 
                // An explicit JsonNull clears the column; leaving the key out would leave the
                // stored hash unchanged.
                if (hash != null) put("pw_pin_hash", hash)
                else put("pw_pin_hash", JsonNull)
            }
            client.postgrest["profiles"].update(updatePayload) { filter { eq("id", userId) } }
            // The local copy changes only after the remote update returns, so a failed update
            // leaves the old hash in settings and the error is only printed.
            savePasswordPinHashToSettings(userId, hash)
        } catch (e: Exception) {
            println("FMS_DEBUG: updatePasswordPinHash failed: ${e.message}")
        }
    }

    fun savePasswordPinHashToSettings(userId: String, hash: String?) {
        if (hash != null) settings.putString("pw_pin_hash_$userId", hash)
        else settings.remove("pw_pin_hash_$userId")
    }

    suspend fun getPasswordEntries(userId: String): List<PasswordEntry> {
        if (userId == "GUEST") return emptyList()
        // This makes no network call, so the list is only as fresh as the last successful sync.
        return getCachedPasswordEntries(userId)
    }

    suspend fun syncPasswordEntries(userId: String): List<PasswordEntry> {
        if (userId == "GUEST") return emptyList()
        return try {
            val response = client.postgrest["user_passwords"].select(Columns.ALL) {
                filter { eq("user_id", userId) }
                order("name", Order.ASCENDING)
            }
            val entries = response.decodeList<PasswordEntry>()
            savePasswordEntriesCache(userId, entries)
            entries
        } catch (e: Exception) {
            println("FMS_DEBUG: syncPasswordEntries failed: ${e.message}")
            // On failure the cached list is returned, which may be stale.
            getCachedPasswordEntries(userId)
        }
    }

}
