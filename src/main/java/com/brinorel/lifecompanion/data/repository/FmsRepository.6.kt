package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.SDataRow
import com.brinorel.lifecompanion.data.models.WatchListType
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FmsRepository(
    private val client: SupabaseClient,
    private val database: LifeCompanionDatabase,
    private val json: Json
) {

    suspend fun getSparklineData(symbols: List<String>, sinceDate: String): List<SDataRow> {
        if (symbols.isEmpty()) return emptyList()
        return try {
            val results = client.postgrest.from("fms_sdata")
                .select(Columns.list("symbol", "tdate", "close")) {
                    filter {
                        isIn("symbol", symbols)
                        gte("tdate", sinceDate)
                    }
                    order("tdate", Order.ASCENDING)
                }
                .decodeList<SDataRow>()
            
            if (results.isNotEmpty()) saveSparklineData(results)
            results
        } catch (e: Exception) {
            println("FMS_DEBUG: getSparklineData failed: ${e.message}")
            getCachedSparklineData(symbols, sinceDate)
        }
    }

    fun getCachedSparklineData(symbols: List<String>, sinceDate: String): List<SDataRow> {
        return try {
            database?.fmsQueries?.getSparklineData(symbols, sinceDate)?.executeAsList()?.map {
                SDataRow(it.symbol, it.tdate, it.close)
            } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveSparklineData(data: List<SDataRow>) {
        try {
            database?.transaction {
                data.forEach { row ->
                    database.fmsQueries.insertSparklineData(row.symbol, row.tdate, row.close)
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving SparklineData: ${e.message}")
        }
    }

    suspend fun getWatchListTypes(language: String): List<WatchListType> {
        val dbLanguage = mapLanguage(language)
        // Single quotes are doubled so the value stays inside the SQL string literal
        val query = "SELECT code, descript, language FROM fms.codes WHERE tname='WATCHLIST' AND category='TYPE' AND language='${dbLanguage.replace("'", "''")}' ORDER BY code"
        println("FMS_DEBUG: getWatchListTypes using language: $language -> $dbLanguage")
        return try {
            val res = client.postgrest.rpc("exec_sql", buildJsonObject {
                put("query", query)
            })
            println("FMS_DEBUG: getWatchListTypes query: $query")
            println("FMS_DEBUG: getWatchListTypes response: ${res.data}")
            val data = res.data
            // The response may be an array, a single object, or a JSON string holding either
            val allTypes: List<JsonObject> = if (data != "null" && data.isNotEmpty() && data != "[]") {
                try {
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement<List<JsonObject>>(element)
                        is JsonObject -> listOf(json.decodeFromJsonElement<JsonObject>(element))
                        is JsonPrimitive -> try {
                            json.decodeFromString<List<JsonObject>>(element.content)
                        } catch (listError: Exception) {
                            listOf(json.decodeFromString<JsonObject>(element.content))
                        }
                    }
                } catch (parseError: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${JsonObject::class.simpleName}: ${parseError.message}\nData: $data")
                    emptyList()
                }
            } else {
                emptyList()
            }
            val types = allTypes.map { 
                WatchListType(
                    code = it["code"]?.jsonPrimitive?.content ?: "",
                    descript = it["descript"]?.jsonPrimitive?.content ?: ""
                )
            }
            
            if (types.isNotEmpty()) saveWatchListTypes(language, types)
            types
        } catch (e: Exception) {
            println("FMS_DEBUG: getWatchListTypes failed: ${e.message}")
            getCachedWatchListTypes(language)
        }
    }

    fun getCachedWatchListTypes(language: String): List<WatchListType> {
        return try {
            database?.fmsQueries?.getWatchListTypes(language)?.executeAsList()?.map {
                WatchListType(it.code, it.descript)
            } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveWatchListTypes(language: String, types: List<WatchListType>) {
        try {
            database?.transaction {
                database.fmsQueries.deleteWatchListTypes(language)
                types.forEach { type ->
                    database.fmsQueries.insertWatchListType(type.code, language, type.descript)
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving WatchListTypes: ${e.message}")
        }
    }

}
