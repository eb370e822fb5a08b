package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.StaData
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
import kotlinx.serialization.json.put

class FmsRepository(
    private val client: SupabaseClient,
    private val database: LifeCompanionDatabase?,
    private val json: Json
) {

    suspend fun getStaData(symbols: List<String>): List<StaData> {
        println("FMS_DEBUG: getStaData called with symbols: $symbols")
        // No query is sent for an empty list. In getCachedStaData, by contrast, an empty list
        // reads every row.
        if (symbols.isEmpty()) return emptyList()
        // Single quotes are doubled so a symbol cannot leave its SQL string literal
        val symbolsStr = symbols.joinToString(",") { "'${it.replace("'", "''")}'" }
        // ORDER BY symbol keeps the result sorted by symbol.
        val query = "SELECT symbol, open, close, buy_signal, buy_reason, sell_signal, sell_reason, max_gain, max_gain_reason, adj_periods, f1, f2, f3, f4, f5, f6, f7, f8, f9, high, low, volume, year_high, year_low, status, exchange, updated FROM fms.sta WHERE symbol IN ($symbolsStr) ORDER BY symbol"
        return try {
            val response = client.postgrest.rpc("exec_sql", buildJsonObject { put("query", query) })
            println("FMS_DEBUG: getStaData query: $query")
            println("FMS_DEBUG: getStaData response: ${response.data}")
            val data = response.data
            // The text "null" and "[]" count as no rows, which skips parsing.
            val list = if (data.isNotEmpty() && data != "null" && data != "[]") {
                // The response may be an array, a single object, or either of them encoded as a JSON string
                try {
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement<List<StaData>>(element)
                        is JsonObject -> listOf(json.decodeFromJsonElement<StaData>(element))
                        is JsonPrimitive -> try {
                            // String content is tried as a list first, then as a single object.
                            json.decodeFromString<List<StaData>>(element.content)
                        } catch (listError: Exception) {
                            listOf(json.decodeFromString<StaData>(element.content))
                        }
                    }
                } catch (parseError: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${StaData::class.simpleName}: ${parseError.message}\nData: $data")
                    emptyList()
                }
            } else emptyList()
            // The cache is written only when rows arrive, so an empty response leaves earlier rows
            // in place.
            if (list.isNotEmpty()) {
                saveStaData(list)
            }
            list
        } catch (e: Exception) {
            println("FMS_DEBUG: getStaData failed: ${e.message}")
            // Only failures of the remote call or the cache write land here and fall back to the
            // cache. A parse failure or an empty response returns an empty list and never reads
            // the cache.
            getCachedStaData(symbols)
        }
    }

    /**
     * When isSignal is set, symbols is ignored. When database is null, the result is an empty
     * list.
     */
    fun getCachedStaData(symbols: List<String>, isSignal: Boolean = false): List<StaData> {
        return try {
            val result = if (isSignal) {
                database?.fmsQueries?.getSignals()?.executeAsList()
            } else if (symbols.isEmpty()) {
                database?.fmsQueries?.getAllStaData()?.executeAsList()
            } else {
                database?.fmsQueries?.getStaData(symbols)?.executeAsList()
            }
            result?.map {
                // The cache stores these fields as Long. toInt keeps only the low 32 bits of each
                // value.
                StaData(
                    symbol = it.symbol,
                    close = it.close,
                    openPrice = it.open_,
                    high = it.high,
                    low = it.low,
                    volume = it.volume,
                    buySignal = it.buySignal,
                    buyReason = it.buyReason,
                    sellSignal = it.sellSignal,
                    sellReason = it.sellReason,
                    maxGain = it.maxGain,
                    maxGainReason = it.maxGainReason,
                    adjPeriods = it.adjPeriods,
                    f1 = it.f1?.toInt(),
                    f2 = it.f2?.toInt(),
                    f3 = it.f3?.toInt(),
                    f4 = it.f4?.toInt(),
                    f5 = it.f5?.toInt(),
                    f6 = it.f6?.toInt(),
                    f7 = it.f7?.toInt(),
                    f8 = it.f8?.toInt(),
                    f9 = it.f9?.toInt(),
                    yearHigh = it.yearHigh,
                    yearLow = it.yearLow,
                    status = it.status?.toInt(),
                    exchange = it.exchange,
                    updated = it.updated
                )
            } ?: emptyList()
        } catch (e: Exception) {
            println("FMS_DEBUG: getCachedStaData error: ${e.message}")
            emptyList()
        }
    }

    /**
     * With isSignal set, every signal row is deleted before inserting, inside the same
     * transaction, so a failure keeps the old set.
     */
    private fun saveStaData(sta: List<StaData>, isSignal: Boolean = false) {
        try {
            database?.transaction {
                // Taken once, so every row in this batch gets the same lastSyncedAt.
                val now = currentTimeMillis()
                if (isSignal) {
                    database.fmsQueries.deleteAllSignals()
                }
                sta.forEach {
                    database.fmsQueries.insertStaData(
                        symbol = it.symbol,
                        close = it.close,
                        open_ = it.openPrice,
                        buySignal = it.buySignal,
                        buyReason = it.buyReason,
                        sellSignal = it.sellSignal,
                        sellReason = it.sellReason,
                        maxGain = it.maxGain,
                        maxGainReason = it.maxGainReason,
                        adjPeriods = it.adjPeriods,
                        f1 = it.f1?.toLong(),
                        f2 = it.f2?.toLong(),
                        f3 = it.f3?.toLong(),
                        f4 = it.f4?.toLong(),
                        f5 = it.f5?.toLong(),
                        f6 = it.f6?.toLong(),
                        f7 = it.f7?.toLong(),
                        f8 = it.f8?.toLong(),
                        f9 = it.f9?.toLong(),
                        high = it.high,
                        low = it.low,
                        volume = it.volume,
                        yearHigh = it.yearHigh,
                        yearLow = it.yearLow,
                        status = it.status?.toLong(),
                        exchange = it.exchange,
                        updated = it.updated,
                        isSignal = if (isSignal) 1L else 0L,
                        lastSyncedAt = now
                    )
                }
            }
        } catch (e: Exception) {
            // A failed save is only logged, and the caller still returns the fetched list.
            println("FMS_DEBUG: Error saving StaData: ${e.message}")
        }
    }
}
