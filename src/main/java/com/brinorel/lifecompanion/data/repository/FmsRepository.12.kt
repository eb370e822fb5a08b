package com.brinorel.lifecompanion.data.repository

import com.russhwolf.settings.Settings
import com.brinorel.lifecompanion.data.models.StaData
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FmsRepository(
    private val client: SupabaseClient,
    private val settings: Settings,
    private val json: Json 
) {
    
    // Loads the user's signal rows: tries several SQL queries through an RPC call, parses
    // whatever comes back, and falls back to a direct table select and then to the cached data.
    suspend fun getMySignals(): List<StaData> {
        val queries = listOf(
            // Schema-qualified table first
            "SELECT symbol, open, close, buy_signal, buy_reason, sell_signal, " +
            "sell_reason, max_gain, max_gain_reason, adj_periods, f1, f2, f3, " +
            "f4, f5, f6, f7, f8, f9, high, low, volume, year_high, year_low, " +
            "status, exchange, updated FROM fms.fms_my_signal",
            
            "SELECT symbol, open, close, buy_signal, buy_reason, sell_signal, " +
            "sell_reason, max_gain, max_gain_reason, adj_periods, f1, f2, f3, " +
            "f4, f5, f6, f7, f8, f9, high, low, volume, year_high, year_low, " +
            "status, exchange, updated FROM public.fms_my_signal"
        )

        for (query in queries) {
            try {
                val response = client.postgrest.rpc(
                    function = "exec_sql",
                    parameters = buildJsonObject { put("query", query) }
                )
                
                // Extract raw data string from PostgrestResult
                val rawData = response.data

                val signals = if (rawData == "null" || rawData.isEmpty() || rawData == "[]") {
                    emptyList()
                } else {
                    try {
                        val element = json.parseToJsonElement(rawData)
                        when (element) {
                            is kotlinx.serialization.json.JsonArray -> 
                                json.decodeFromJsonElement(ListSerializer(StaData.serializer()), element)
                            is kotlinx.serialization.json.JsonObject -> 
                                listOf(json.decodeFromJsonElement(StaData.serializer(), element))
                            is kotlinx.serialization.json.JsonPrimitive -> {
                                val content = element.content
                                try {
                                    json.decodeFromString(ListSerializer(StaData.serializer()), content)
                                } catch (e: Exception) {
                                    listOf(json.decodeFromString(StaData.serializer(), content))
                                }
                            }
                        }
                    } catch (e: Exception) {
                        println("FMS_DEBUG: parseListResponse failed for ${StaData::class.simpleName}: ${e.message}\n" +
                                "Data: $rawData")
                        emptyList<StaData>()
                    }
                }
                
                if (signals.isNotEmpty()) {
                    saveStaData(signals, isSignal = true)
                    return signals
                }
            } catch (e: Exception) {
                println("FMS_DEBUG: getMySignals query failed: ${e.message}")
            }
        }

        // Fall back to a direct table select
        try {
            val result = client.postgrest.from("fms_my_signal")
                .select(columns = Columns.ALL)
            
            val signals = result.decodeList<StaData>()
            if (signals.isNotEmpty()) {
                saveStaData(signals, isSignal = true)
            }
            return signals
        } catch (e: Exception) {
            println("FMS_DEBUG: getMySignals fallback failed: ${e.message}")
        }

        // Fall back to the cached signals
        return getCachedStaData(emptyList(), isSignal = true)
    }
    
    fun getCachedSignalsEnabled(userId: String): Boolean {
        return settings.getBoolean("signals_enabled_$userId", false)
    }
    
}
