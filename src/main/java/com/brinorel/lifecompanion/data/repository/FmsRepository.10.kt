package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.FmsAlert
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FmsRepository(
    private val client: SupabaseClient,
    private val database: LifeCompanionDatabase
) {
    suspend fun saveFmsAlert(alert: FmsAlert) {
        try {
            // Immediately reflect in cache
            saveFmsAlertToCache(alert.copy(updated = currentTimeMillis().toString()))
            
            // The local updated stamp goes only to the cache; this payload carries no created or
            // updated fields.
            val alertJson = buildJsonObject {
                // An id of 0 marks a new alert, so the key is left out for the server to assign
                // one, and the insert branch below is taken.
                if (alert.id != 0) put("id", alert.id)
                put("user_id", alert.userId)
                put("alerttypeid", alert.alertTypeId)
                put("comparator", alert.comparator)
                put("uservalue", alert.userValue)
                put("parameter1", alert.parameter1)
                put("parameter2", alert.parameter2)
                put("enabled", alert.enabled)
                put("symbol", alert.symbol)
                put("note", alert.note)
                put("direction", alert.direction)
            }
            println("FMS_DEBUG: Saving alert ${alert.id}: $alertJson")
            if (alert.id == 0) {
                val res = client.postgrest.from("alerts").insert(listOf(alertJson))
                println("FMS_DEBUG: Insert alert response: $res")
            } else {
                val res = client.postgrest.from("alerts").update(alertJson) {
                    filter { eq("id", alert.id) }
                }
                println("FMS_DEBUG: Update alert response: $res")
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: saveFmsAlert failed: ${e.message}")
            e.printStackTrace()
            // Rethrown after logging so callers see remote failures; the cached copy written above
            // is not rolled back.
            throw e
        }
    }

    private fun saveFmsAlertToCache(a: FmsAlert) {
        try {
            // Cache errors are only logged, never rethrown, so a failed local write does not stop
            // the remote save.
            database?.fmsQueries?.insertFmsAlert(
                id = a.id.toLong(),
                userId = a.userId,
                alertTypeId = a.alertTypeId.toLong(),
                comparator = a.comparator?.toLong(),
                userValue = a.userValue,
                parameter1 = a.parameter1,
                parameter2 = a.parameter2,
                enabled = if (a.enabled) 1L else 0L,
                symbol = a.symbol,
                created = a.created,
                updated = a.updated,
                note = a.note,
                direction = a.direction?.toLong(),
                fetchedAt = currentTimeMillis()
            )
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving single FmsAlert to cache: ${e.message}")
        }
    }

}
