package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.FmsAlert
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FmsRepository(
    private val client: SupabaseClient,
    private val database: LifeCompanionDatabase?,
    private val json: Json
) {
    suspend fun getFmsAlerts(userId: String): List<FmsAlert> {
        if (userId == "GUEST") return getCachedFmsAlerts(userId)
        // Quotes in the id are doubled so it stays a single SQL string literal
        val sql = "SELECT id, user_id, alerttypeid, comparator, uservalue, parameter1, parameter2, enabled, symbol, created, updated, note, direction FROM alerts WHERE user_id='${userId.replace("'", "''")}' ORDER BY created DESC"
        return try {
            val res = client.postgrest.rpc("exec_sql", buildJsonObject { put("query", sql) })
            println("FMS_DEBUG: getFmsAlerts response: ${res.data}")
            val data = res.data
            // The response may be a JSON array, a single object, or a string holding either
            val alerts: List<FmsAlert> = if (data != "null" && data.isNotEmpty() && data != "[]") {
                try {
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement(ListSerializer(FmsAlert.serializer()), element)
                        is JsonObject -> listOf(json.decodeFromJsonElement(FmsAlert.serializer(), element))
                        is JsonPrimitive -> try {
                            json.decodeFromString(ListSerializer(FmsAlert.serializer()), element.content)
                        } catch (e: Exception) {
                            listOf(json.decodeFromString(FmsAlert.serializer(), element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${FmsAlert::class.simpleName}: ${e.message}\nData: $data")
                    emptyList()
                }
            } else {
                emptyList()
            }
            saveFmsAlerts(userId, alerts)
            getCachedFmsAlerts(userId)
        } catch (e: Exception) {
            println("FMS_DEBUG: getFmsAlerts failed: ${e.message}")
            getCachedFmsAlerts(userId)
        }
    }

    fun getCachedFmsAlerts(userId: String): List<FmsAlert> = try {
        database?.fmsQueries?.getFmsAlerts(userId)?.executeAsList()?.map { e ->
            FmsAlert(
                id = e.id.toInt(),
                userId = e.userId,
                alertTypeId = e.alertTypeId.toInt(),
                comparator = e.comparator?.toInt(),
                userValue = e.userValue,
                parameter1 = e.parameter1,
                parameter2 = e.parameter2,
                enabled = e.enabled != 0L,
                symbol = e.symbol,
                created = e.created,
                updated = e.updated,
                note = e.note,
                direction = e.direction?.toInt()
            )
        } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    private fun saveFmsAlerts(userId: String, alerts: List<FmsAlert>) {
        try {
            val now = currentTimeMillis()
            // Snapshot of the cache taken before the network data is written
            val cachedAlerts = database?.fmsQueries?.getFmsAlerts(userId)?.executeAsList() ?: emptyList()
            
            database?.transaction {
                // Find any local records with ID=0 that match incoming data (symbol + type)
                val idZeroAlerts = cachedAlerts.filter { it.id == 0L }
                alerts.forEach { a ->
                    val matchingIdZero = idZeroAlerts.find { 
                        it.symbol == a.symbol && 
                        it.alertTypeId == a.alertTypeId.toLong() && 
                        (now - it.lastUpdated) < 15000 // Only consider very recent local changes
                    }
                    
                    if (matchingIdZero != null) {
                        println("FMS_DEBUG: Network alert ${a.id} matches local id=0 alert. Deleting id=0 version.")
                        // Delete the local record with ID=0
                        database.fmsQueries.deleteFmsAlertByIdZero(a.symbol, a.alertTypeId.toLong())
                    }

                    val existing = cachedAlerts.find { it.id == a.id.toLong() }
                    if (existing != null && existing.lastUpdated > 0 && (now - existing.lastUpdated) < 10000) {
                        println("FMS_DEBUG: Skipping cache update for alert ${a.id} - local version is recent")
                    } else {
                        database.fmsQueries.insertFmsAlert(
                            a.id.toLong(), a.userId, a.alertTypeId.toLong(), a.comparator?.toLong(), a.userValue,
                            a.parameter1, a.parameter2, if (a.enabled) 1L else 0L, a.symbol, a.created, a.updated,
                            a.note, a.direction?.toLong(), 0L
                        )
                    }
                }
                val networkIds = alerts.map { it.id.toLong() }.toSet()
                cachedAlerts.forEach { c ->
                    if (c.id != 0L && !networkIds.contains(c.id) && (now - c.lastUpdated) >= 10000) {
                        database.fmsQueries.deleteFmsAlert(c.id)
                    }
                }
            }
        } catch (e: Exception) { println("FMS_DEBUG: Error saving FmsAlerts: ${e.message}") }
    }
}
