package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.TopMoverRow
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

/**
 * Decodes an exec_sql result into a list, accepting an array, a single object
 * or a string holding either. Empty or unparsable data yields an empty list.
 */
private inline fun <reified T> PostgrestResult.parseListResponse(json: Json): List<T> {
    val data = this.data
    if (data == "null" || data.isEmpty() || data == "[]") return emptyList()
    return try {
        when (val element = json.parseToJsonElement(data)) {
            is JsonArray -> json.decodeFromJsonElement<List<T>>(element)
            is JsonObject -> listOf(json.decodeFromJsonElement<T>(element))
            is JsonPrimitive -> try {
                json.decodeFromString<List<T>>(element.content)
            } catch (e: Exception) {
                listOf(json.decodeFromString<T>(element.content))
            }
        }
    } catch (e: Exception) {
        println("FMS_DEBUG: parseListResponse failed for ${T::class.simpleName}: ${e.message}\nData: $data")
        emptyList()
    }
}

class FmsRepository(
    private val client: SupabaseClient,
    private val json: Json
) {

    suspend fun getStGain(userId: String, startDate: String): Double {
        if (userId == "GUEST") return 0.0
        // Single quotes are doubled so the values stay inside their SQL literals
        val query = "SELECT pkg.st_gain('${userId.replace("'", "''")}'::uuid, '${startDate.replace("'", "''")}'::date) AS val"
        return client.postgrest.rpc("exec_sql", buildJsonObject {
            put("query", query)
        }).parseListResponse<Map<String, Double>>(json).firstOrNull()?.get("val") ?: 0.0
    }

    suspend fun getStGainYearly(userId: String, year: Int): Double {
        if (userId == "GUEST") return 0.0
        // Single quotes are doubled so the value stays inside its SQL literal
        val query = "SELECT pkg.st_gain('${userId.replace("'", "''")}'::uuid, $year::bigint) AS val"
        return client.postgrest.rpc("exec_sql", buildJsonObject {
            put("query", query)
        }).parseListResponse<Map<String, Double>>(json).firstOrNull()?.get("val") ?: 0.0
    }

    suspend fun getTopBuy(): List<TopMoverRow> {
        // Falls back to the cached movers when the query fails
        return try {
            val query = "SELECT * FROM fms.fms_top_buy ORDER BY market, rk"
            println("FMS_DEBUG_MOVERS: getTopBuy executing: $query")
            val res = client.postgrest.rpc("exec_sql", buildJsonObject { put("query", query) }).parseListResponse<TopMoverRow>(json)
            if (res.isNotEmpty()) saveMarketMoversCache(res, "BUY")
            res
        } catch (e: Exception) {
            println("FMS_DEBUG_MOVERS: getTopBuy failed: ${e.message}")
            getCachedMarketMovers("BUY")
        }
    }

}
