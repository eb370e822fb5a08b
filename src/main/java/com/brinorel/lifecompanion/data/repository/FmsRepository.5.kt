package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Holding
import com.brinorel.lifecompanion.data.models.TopMoverRow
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

    suspend fun getTopSell(): List<TopMoverRow> {
        return try {
            val query = "SELECT * FROM fms.fms_top_sell ORDER BY market, rk"
            println("FMS_DEBUG_MOVERS: getTopSell executing: $query")
            val result = client.postgrest.rpc("exec_sql", buildJsonObject {
                put("query", query)
            })
            val data = result.data
            val list = if (data == "null" || data.isEmpty() || data == "[]") emptyList() else {
                try {
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement<List<TopMoverRow>>(element)
                        is JsonObject -> listOf(json.decodeFromJsonElement<TopMoverRow>(element))
                        // String payload: try a list first, then a single row
                        is JsonPrimitive -> try {
                            json.decodeFromString<List<TopMoverRow>>(element.content)
                        } catch (e: Exception) {
                            listOf(json.decodeFromString<TopMoverRow>(element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${TopMoverRow::class.simpleName}: ${e.message}\nData: $data")
                    emptyList()
                }
            }
            if (list.isNotEmpty()) saveMarketMoversCache(list, "SELL")
            list
        } catch (e: Exception) {
            println("FMS_DEBUG_MOVERS: getTopSell failed: ${e.message}")
            getCachedMarketMovers("SELL")
        }
    }

    fun getCachedMarketMovers(type: String): List<TopMoverRow> {
        return try {
            database?.fmsQueries?.getMarketMovers(type)?.executeAsList()?.map { dbRow ->
                TopMoverRow(
                    symbol = dbRow.symbol,
                    close = dbRow.price,
                    priceChanged = dbRow.chg,
                    pricePct = dbRow.pct,
                    market = dbRow.market,
                    rk = dbRow.rk.toInt(),
                    name = dbRow.name
                )
            } ?: emptyList()
        } catch (e: Exception) {
            println("FMS_DEBUG_MOVERS: getCachedMarketMovers error: ${e.message}")
            emptyList()
        }
    }

    private fun saveMarketMoversCache(data: List<TopMoverRow>, type: String) {
        try {
            database?.transaction {
                database.fmsQueries.deleteMarketMoversByType(type)
                data.forEach { row ->
                    database.fmsQueries.insertMarketMover(
                        market = row.market,
                        rk = row.rk.toLong(),
                        type = type,
                        symbol = row.symbol,
                        name = row.name,
                        price = row.close ?: 0.0,
                        chg = row.priceChanged ?: 0.0,
                        pct = row.pricePct ?: 0.0
                    )
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG_MOVERS: Error saving market movers cache: ${e.message}")
        }
    }

    suspend fun getPortfolio(userId: String): List<Holding> {
        if (userId == "GUEST") return emptyList()
        return try {
            client.postgrest.from("fms_portfolio")
                .select {
                    filter { eq("user_id", userId) }
                }
                .decodeList<Holding>()
        } catch (e: Exception) {
            println("FMS_DEBUG: getPortfolio failed: ${e.message}")
            val cached = getCachedHoldings(userId)
            if (cached.isEmpty()) throw e
            cached
        }
    }

}
