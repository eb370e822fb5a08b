package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.BenchmarkRow
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FmsRepository(private val client: SupabaseClient) {
    /**
     * Stays null if opening the database throws; getCachedBenchmarks then returns an empty list.
     */
    private val database: LifeCompanionDatabase? = try { getDatabase(null) } catch (e: Exception) { null }
    /**
     * Unknown columns are ignored, and nulls or bad values in fields that have defaults take those
     * defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Returns one row per symbol holding its newest close of this year, sorted by rank and then by
     * label. Parse failures give an empty list rather than an exception, so only failed calls fall
     * back to the cache.
     */
    suspend fun getBenchmarks(language: String): List<BenchmarkRow> {
        return try {
            val dbLang = mapLanguage(language)

            // 1. Fetch Metadata (labels and ranks)
            val metaQuery = "SELECT code, descript, rank FROM fms.codes WHERE tname='FDATA' AND category='SYMBOL' AND language='$dbLang'"
            val codeRes = client.postgrest.rpc("exec_sql", buildJsonObject { put("query", metaQuery) })
            val codeData = codeRes.data
            // exec_sql may answer with an array, a single object or JSON wrapped in a string
            val codeListData: List<JsonObject> = if (codeData == "null" || codeData.isEmpty() || codeData == "[]") {
                emptyList()
            } else {
                try {
                    when (val element = json.parseToJsonElement(codeData)) {
                        is JsonArray -> json.decodeFromJsonElement<List<JsonObject>>(element)
                        is JsonObject -> listOf(json.decodeFromJsonElement<JsonObject>(element))
                        is JsonPrimitive -> try {
                            json.decodeFromString<List<JsonObject>>(element.content)
                        } catch (e: Exception) {
                            // If the wrapped string is neither a list nor an object, the outer
                            // catch logs it and yields an empty list.
                            listOf(json.decodeFromString<JsonObject>(element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${JsonObject::class.simpleName}: ${e.message}\nData: $codeData")
                    emptyList()
                }
            }

            // Rows without a code map under an empty key, and a duplicated code keeps its last
            // row.
            val labelMap = codeListData.associate { obj ->
                (obj["code"]?.jsonPrimitive?.content ?: "") to (obj["descript"]?.jsonPrimitive?.content ?: "")
            }
            // A missing or non-integer rank becomes 999, so those symbols sort after ranked ones.
            val rankMap = codeListData.associate { obj ->
                (obj["code"]?.jsonPrimitive?.content ?: "") to (obj["rank"]?.jsonPrimitive?.intOrNull ?: 999)
            }

            // 2. Fetch this year's closing prices with the previous close and the yearly high and low
            val query = """
                SELECT symbol, edate, close,
                  LAG(close) OVER (PARTITION BY symbol ORDER BY edate) AS last_close,
                  MAX(close) OVER (PARTITION BY symbol) AS year_high,
                  MIN(close) OVER (PARTITION BY symbol) AS year_low
                FROM fms.fms_fdata
                WHERE edate >= date_trunc('year', current_date)
                ORDER BY symbol, edate DESC
            """.trimIndent()

            val execResponse = client.postgrest.rpc("exec_sql", buildJsonObject {
                put("query", query)
            })
            val execData = execResponse.data
            val data: List<BenchmarkRow> = if (execData == "null" || execData.isEmpty() || execData == "[]") {
                emptyList()
            } else {
                try {
                    when (val element = json.parseToJsonElement(execData)) {
                        is JsonArray -> json.decodeFromJsonElement<List<BenchmarkRow>>(element)
                        is JsonObject -> listOf(json.decodeFromJsonElement<BenchmarkRow>(element))
                        is JsonPrimitive -> try {
                            json.decodeFromString<List<BenchmarkRow>>(element.content)
                        } catch (e: Exception) {
                            listOf(json.decodeFromString<BenchmarkRow>(element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${BenchmarkRow::class.simpleName}: ${e.message}\nData: $execData")
                    emptyList()
                }
            }

            // Rows come newest first per symbol, so the first row of each symbol is the latest
            val result = data.groupBy { it.symbol }.map { (sym, rows) ->
                rows.first().copy(
                    label = labelMap[sym] ?: sym,
                    rank = rankMap[sym] ?: 999
                )
            }.sortedWith(compareBy({it.rank}, {it.label}))

            // An empty result is not saved, so an earlier cache stays available.
            if (result.isNotEmpty()) {
                saveBenchmarksCache(language, result)
            }
            result
        } catch (e: Exception) {
            println("FMS_DEBUG: getBenchmarks failed: ${e.message}")
            // The cache is keyed by the caller's language, not the mapped one, and the original
            // error is rethrown only when nothing is cached.
            val cached = getCachedBenchmarks(language)
            if (cached.isNotEmpty()) return cached
            throw e
        }
    }

    fun getCachedBenchmarks(language: String): List<BenchmarkRow> {
        return try {
            // The stored rank is converted to Int, and the label comes from the cache rather than
            // fms.codes.
            database?.fmsQueries?.getBenchmarks(language)?.executeAsList()?.map {
                BenchmarkRow(it.symbol, it.label, it.edate, it.close, it.lastClose, it.yearHigh, it.yearLow, it.rank.toInt())
            } ?: emptyList()
        } catch (e: Exception) {
            println("FMS_DEBUG: getCachedBenchmarks error: ${e.message}")
            emptyList()
        }
    }

}
