package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.SymbolStats
import com.brinorel.lifecompanion.data.models.WatchListItem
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
    private val database: LifeCompanionDatabase,
    private val json: Json
) {

    fun getCountries(): List<CountryEntity> {
        return try {
            database.fmsQueries.getCountries().executeAsList()
        } catch (e: Exception) {
            println("FMS_DEBUG: getCountries local failed: ${e.message}")
            emptyList()
        }
    }

    suspend fun refreshData(userId: String, language: String) {
        // Sync Countries
        try {
            val dbLang = mapLanguage(language)
            val query = "SELECT code, category_code, name, language, description, latitude, longitude, " +
                    "population, area, continent, geojson, created_at, modified_at FROM fms.countries WHERE language = '${dbLang.replace("'", "''")}'"
            val res = client.postgrest.rpc("exec_sql", buildJsonObject { put("query", query) })
            val list = parseListResponse<Country>(res.data)
            if (list.isNotEmpty()) {
                database.transaction {
                    list.forEach { item ->
                        database.fmsQueries.insertCountry(
                            item.code,
                            item.category_code,
                            item.name,
                            item.language,
                            item.description,
                            item.latitude,
                            item.longitude,
                            item.population.toLong(),
                            item.area,
                            item.continent,
                            item.geojson,
                            item.created_at,
                            item.modified_at
                        )
                    }
                }
            }
        } catch (e: Exception) { println("FMS_DEBUG: Error syncing Countries: ${e.message}") }

        if (userId != "GUEST") {
            // WatchList syncing
            getWatchList(userId, language)
            
            // SymbolStats syncing
            val symbols = getCachedWatchList(userId).map { it.symbol }
            if (symbols.isNotEmpty()) {
                getSymbolStats(symbols)
            }
        }
    }

    suspend fun getWatchList(userId: String, language: String): List<WatchListItem> {
        if (userId == "GUEST") return emptyList()
        val dbLang = mapLanguage(language)

        val query = "SELECT w.user_id, w.type_code, w.symbol, w.note, c.descript as type_description, s.name, s.shortname, s.exchange " +
                "FROM watchlist w " +
                "LEFT JOIN fms.codes c ON w.type_code = c.code AND c.tname='WATCHLIST' AND c.category='TYPE' AND c.language='${dbLang.replace("'", "''")}' " +
                "LEFT JOIN fms.symbols s ON w.symbol = s.symbol " +
                "WHERE w.user_id='${userId.replace("'", "''")}' " +
                "ORDER BY w.symbol"
        
        return try {
            val res = client.postgrest.rpc("exec_sql", buildJsonObject { put("query", query) })
            println("FMS_DEBUG: getWatchList query: $query")
            println("FMS_DEBUG: getWatchList response: ${res.data}")
            val data = res.data
            val list: List<WatchListItem> = if (data == "null" || data.isEmpty() || data == "[]") {
                emptyList()
            } else {
                try {
                    // The RPC may return the rows as an array, a single object or a JSON string
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement(ListSerializer(WatchListItem.serializer()), element)
                        is JsonObject -> listOf(json.decodeFromJsonElement(WatchListItem.serializer(), element))
                        is JsonPrimitive -> try {
                            json.decodeFromString(ListSerializer(WatchListItem.serializer()), element.content)
                        } catch (e: Exception) {
                            listOf(json.decodeFromString(WatchListItem.serializer(), element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${WatchListItem::class.simpleName}: ${e.message}\nData: $data")
                    emptyList()
                }
            }
            if (list.isNotEmpty()) {
                saveWatchList(userId, list)
            }
            list
        } catch (e: Exception) {
            println("FMS_DEBUG: getWatchList failed: ${e.message}")
            getCachedWatchList(userId)
        }
    }

    fun getCachedWatchList(userId: String): List<WatchListItem> {
        return try {
            database?.fmsQueries?.getWatchList(userId)?.executeAsList()?.map {
                WatchListItem(
                    userId = it.userId,
                    typeCode = it.typeCode,
                    symbol = it.symbol,
                    note = it.note,
                    typeDescription = it.typeDescription,
                    name = it.name,
                    shortname = it.shortname,
                    exchange = it.exchange
                )
            } ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveWatchList(userId: String, list: List<WatchListItem>) {
        try {
            database?.transaction {
                database.fmsQueries.deleteWatchList(userId)
                list.forEach { item ->
                    database.fmsQueries.insertWatchListItem(
                        item.userId,
                        item.typeCode,
                        item.symbol,
                        item.note,
                        item.typeDescription,
                        item.name,
                        item.shortname,
                        item.exchange
                    )
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving WatchList: ${e.message}")
        }
    }
    suspend fun getSymbolStats(symbols: List<String>): List<SymbolStats> {
        println("FMS_DEBUG: getSymbolStats called with symbols: $symbols")
        if (symbols.isEmpty()) return emptyList()
        
        val symbolsStr = symbols.joinToString(",") { "'${it.replace("'", "''")}'" }
        val query = "SELECT symbol, close, volume, marketcap, performance7day, performance21day, performanceytd " +
                "FROM fms.symbolstats " +
                "WHERE symbol IN ($symbolsStr) " +
                "ORDER BY symbol"
        
        return try {
            val res = client.postgrest.rpc("exec_sql", buildJsonObject { put("query", query) })
            println("FMS_DEBUG: getSymbolStats query: $query")
            println("FMS_DEBUG: getSymbolStats response: ${res.data}")
            val data = res.data
            val list: List<SymbolStats> = if (data == "null" || data.isEmpty() || data == "[]") {
                emptyList()
            } else {
                try {
                    // The RPC may return the rows as an array, a single object or a JSON string
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement(ListSerializer(SymbolStats.serializer()), element)
                        is JsonObject -> listOf(json.decodeFromJsonElement(SymbolStats.serializer(), element))
                        is JsonPrimitive -> try {
                            json.decodeFromString(ListSerializer(SymbolStats.serializer()), element.content)
                        } catch (e: Exception) {
                            listOf(json.decodeFromString(SymbolStats.serializer(), element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${SymbolStats::class.simpleName}: ${e.message}\nData: $data")
                    emptyList()
                }
            }
            if (list.isNotEmpty()) {
                saveSymbolStats(list)
            }
            list
        } catch (e: Exception) {
            println("FMS_DEBUG: getSymbolStats failed: ${e.message}")
            getCachedSymbolStats(symbols)
        }
    }

    fun getCachedSymbolStats(symbols: List<String>): List<SymbolStats> {
        return try {
            database?.fmsQueries?.getSymbolStats(symbols)?.executeAsList()?.map {
                SymbolStats(
                    symbol = it.symbol,
                    close = it.close,
                    volume = it.volume,
                    marketcap = it.marketcap,
                    performance7day = it.performance7day,
                    performance21day = it.performance21day,
                    performanceytd = it.performanceytd
                )
            } ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveSymbolStats(stats: List<SymbolStats>) {
        try {
            database?.transaction {
                val now = currentTimeMillis()
                stats.forEach { s ->
                    database.fmsQueries.insertSymbolStat(
                        s.symbol,
                        s.close,
                        s.volume,
                        s.marketcap,
                        s.performance7day,
                        s.performance21day,
                        s.performanceytd,
                        now
                    )
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving SymbolStats: ${e.message}")
        }
    }

}
