package com.brinorel.lifecompanion.data.repository

import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Reads and writes the signal-alert flag for a user, with a short local cache
// guard, and adds entries to a user's watch list in Supabase.
class FmsRepository(
    private val client: SupabaseClient,
    private val settings: Settings
) {
    suspend fun getSignalsEnabled(userId: String): Boolean {
        val lastUpdateKey = "last_signals_enabled_update_$userId"
        // 0 when no local change was recorded, so the guard never applies.
        val lastUpdate = settings.getLong(lastUpdateKey, 0L)
        val now = currentTimeMillis()
        
        // A local change made within the last 10 seconds wins over the server value.
        if (now - lastUpdate < 10000) {
            println("FMS_DEBUG: getSignalsEnabled - using local guard value")
            return settings.getBoolean("signals_enabled_$userId", false)
        }

        return try {
            val response = client.postgrest.from("profiles")
                .select(columns = Columns.list("signal_alerts_enabled")) {
                    filter { eq("id", userId) }
                }
            // With no matching profile row this returns false without touching the cached value.
            val data = response.decodeList<JsonObject>().firstOrNull() ?: return false
            val element = data["signal_alerts_enabled"]
            // A missing, null or non-boolean field reads as false.
            val enabled = element?.jsonPrimitive?.booleanOrNull ?: false
            settings.putBoolean("signals_enabled_$userId", enabled)
            enabled
        } catch (e: Exception) {
            println("FMS_DEBUG: getSignalsEnabled failed: ${e.message}")
            // Falls back to the last cached value, or false if nothing was ever stored.
            settings.getBoolean("signals_enabled_$userId", false)
        }
    }

    suspend fun updateSignalsEnabled(userId: String, enabled: Boolean) {
        settings.putBoolean("signals_enabled_$userId", enabled)
        // The timestamp opens the 10-second window in which reads return this local value instead
        // of a possibly stale server value.
        settings.putLong("last_signals_enabled_update_$userId", currentTimeMillis())
        
        try {
            client.postgrest.from("profiles")
                .update(buildJsonObject { put("signal_alerts_enabled", enabled) }) {
                    filter { eq("id", userId) }
                }
        } catch (e: Exception) {
            println("FMS_DEBUG: updateSignalsEnabled failed: ${e.message}")
            // The local value and timestamp stay written even when the server update fails; the
            // caller sees the exception.
            throw e
        }
    }

    suspend fun addToWatchList(userId: String, typeCode: String, symbol: String, note: String) {
        // Guest users are skipped silently; nothing is written.
        if (userId == "GUEST") return

        client.postgrest.from("watchlist").insert(listOf(
            buildJsonObject {
                put("user_id", userId)
                put("type_code", typeCode)
                put("symbol", symbol)
                put("note", note)
            }
        ))
    }

}
