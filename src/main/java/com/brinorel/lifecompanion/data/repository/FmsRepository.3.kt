package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.FmsBalance
import com.brinorel.lifecompanion.data.models.UserSummary
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class FmsRepository(
    private val client: SupabaseClient,
    private val json: Json
) {

    suspend fun getFmsBalances(): List<FmsBalance> {
        return try {
            client.postgrest.from("fms_balances").select().decodeList<FmsBalance>()
        } catch (e: Exception) {
            println("FMS_DEBUG: getFmsBalances failed: ${e.message}")
            throw e
        }
    }

    suspend fun getUserSummary(userId: String): UserSummary? {
        if (userId == "GUEST") return null
        return client.postgrest.from("user_summary")
            .select(Columns.list(
                "trans_cnt", "worstp", "bestp", "most_traded",
                "alert_cnt", "account_cnt", "net_worth", "total_invested", "total_gain", "monthly_return", "yearly_return"
            )) {
                filter { eq("user_id", userId) }
            }
            .decodeList<UserSummary>().firstOrNull()
    }

    suspend fun getStGainCumulative(userId: String, cutoffDate: String?): Double {
        if (userId == "GUEST") return 0.0
        // Single quotes are doubled so the values stay inside their SQL string literals
        val dateParam = if (cutoffDate.isNullOrEmpty()) "NULL" else "'${cutoffDate.replace("'", "''")}'::date"
        val query = "SELECT pkg.st_gain_cumulative('${userId.replace("'", "''")}'::uuid, $dateParam) AS val"
        
        val res = client.postgrest.rpc(
            function = "exec_sql",
            parameters = buildJsonObject { put("query", query) }
        )
        // The result may be a JSON array of rows, a single row object, or a string holding either
        val data = res.data
        val results: List<Map<String, Double>> = if (data == "null" || data.isEmpty() || data == "[]") {
            emptyList()
        } else {
            try {
                when (val element = json.parseToJsonElement(data)) {
                    is JsonArray -> json.decodeFromJsonElement<List<Map<String, Double>>>(element)
                    is JsonObject -> listOf(json.decodeFromJsonElement<Map<String, Double>>(element))
                    is JsonPrimitive -> try {
                        json.decodeFromString<List<Map<String, Double>>>(element.content)
                    } catch (e: Exception) {
                        listOf(json.decodeFromString<Map<String, Double>>(element.content))
                    }
                }
            } catch (e: Exception) {
                println("FMS_DEBUG: parseListResponse failed for ${Map::class.simpleName}: ${e.message}\nData: $data")
                emptyList()
            }
        }
        return results.firstOrNull()?.get("val") ?: 0.0
    }

}
