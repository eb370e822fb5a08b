package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.BenchmarkData
import com.brinorel.lifecompanion.data.models.BenchmarkRow
import com.brinorel.lifecompanion.data.models.SupportedCrypto
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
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
    private val database: LifeCompanionDatabase?,
    private val json: Json
) {

    private fun saveBenchmarksCache(language: String, data: List<BenchmarkRow>) {
        try {
            database?.transaction {
                database.fmsQueries.deleteBenchmarks(language)
                data.forEach {
                    database.fmsQueries.insertBenchmark(
                        it.symbol, it.label, it.edate, it.close,
                        it.lastClose, it.yearHigh, it.yearLow, it.rank,
                        language
                    )
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving benchmarks cache: ${e.message}")
        }
    }

    /**
     * Fetches raw historical benchmark data.
     */
    suspend fun getBenchmarkHistory(symbol: String?, sinceDate: String): List<BenchmarkData> {
        // Single quotes are doubled so the values stay SQL string literals
        val symbolFilter = if (symbol != null) "AND symbol = '${symbol.replace("'", "''")}'" else ""
        val query = "SELECT symbol, edate, close FROM fms.fms_fdata WHERE edate >= '${sinceDate.replace("'", "''")}' $symbolFilter ORDER BY symbol, edate"
        return try {
            val data = client.postgrest.rpc("exec_sql", buildJsonObject {
                put("query", query)
            }).data
            val result = parseListResponse<BenchmarkData>(data)
            if (result.isNotEmpty()) {
                saveBenchmarkHistoryCache(result)
            }
            result
        } catch (e: Exception) {
            println("FMS_DEBUG: getBenchmarkHistory failed: ${e.message}")
            getCachedBenchmarkHistory(symbol, sinceDate)
        }
    }

    /**
     * Parses a response that may be an array, a single object, or a JSON string holding either.
     */
    private inline fun <reified T> parseListResponse(data: String): List<T> {
        if (data == "null" || data.isEmpty() || data == "[]") {
            return emptyList()
        }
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

    fun getCachedBenchmarkHistory(symbol: String?, sinceDate: String): List<BenchmarkData> {
        return try {
            database?.fmsQueries?.getBenchmarkHistory(symbol, sinceDate)?.executeAsList()?.map {
                BenchmarkData(it.symbol, it.edate, it.close)
            } ?: emptyList()
        } catch (e: Exception) {
            println("FMS_DEBUG: getCachedBenchmarkHistory error: ${e.message}")
            emptyList()
        }
    }

    private fun saveBenchmarkHistoryCache(data: List<BenchmarkData>) {
        try {
            database?.transaction {
                data.forEach {
                    database.fmsQueries.insertBenchmarkHistory(it.symbol, it.edate, it.close)
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving benchmark history cache: ${e.message}")
        }
    }

    /**
     * Fetches the list of supported cryptocurrencies from Supabase.
     */
    suspend fun getSupportedCryptos(): List<SupportedCrypto> {
        return try {
            client.from("supported_cryptos")
                .select(Columns.ALL) {
                    filter { eq("is_active", true) }
                }
                .decodeList<SupportedCrypto>()
        } catch (e: Exception) {
            println("FMS_DEBUG: getSupportedCryptos failed: ${e.message}")
            emptyList()
        }
    }
}
