package com.brinorel.lifecompanion.data.repository

import com.russhwolf.settings.Settings
import com.brinorel.lifecompanion.data.models.ExchangeRateResponse
import com.brinorel.lifecompanion.data.models.MarketData
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

class FmsRepository(
    private val client: SupabaseClient,
    private val database: LifeCompanionDatabase? = null,
    private val settings: Settings = Settings()
) {
    init {
        println("FMS_DEBUG: FmsRepository initialized")
    }

    /**
     * Accepts extra fields and NaN or Infinity. Nulls and unknown enum values fall back to
     * declared defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        allowSpecialFloatingPointValues = true
        coerceInputValues = true
    }

    // Maps a language name to its short code, defaulting to English
    private fun mapLanguage(language: String): String {
        // Matching ignores case. Any other name, including an empty one, maps to "EN".
        val lowercase = language.lowercase()
        val result = when {
            lowercase == "chinese" -> "ZH"
            lowercase == "french" -> "FR"
            else -> "EN"
        }
        println("FMS_DEBUG: mapLanguage input: '$language', output: '$result'")
        return result
    }

    suspend fun getMarketData(): List<MarketData> {
        return try {
            val response = client.functions.invoke("get-market-data")
            val result = json.decodeFromString<List<MarketData>>(response.bodyAsText())

            // Cache successful result
            if (result.isNotEmpty()) {
                // An empty response is not cached, so it never erases the last good data.
                saveMarketDataCache(result)
            }

            result
        } catch (e: Exception) {
            println("FMS_DEBUG: getMarketData failed: ${e.message}")
            // Fallback to cache
            val cached = getCachedMarketData()
            // getCachedMarketData returns an empty list on a database error or when no database is
            // set, so those cases rethrow the network error instead of returning nothing.
            if (cached.isNotEmpty()) {
                cached
            } else {
                // If cache is also empty, re-throw original error
                throw e
            }
        }
    }

    suspend fun getExchangeRates(): ExchangeRateResponse {
        return try {
            val response = client.functions.invoke("get-exchange-rates")
            val result = json.decodeFromString<ExchangeRateResponse>(response.bodyAsText())

            // Cache successful result
            if (result.rates.isNotEmpty()) {
                // An empty rates map is not cached, keeping the last saved rates.
                saveExchangeRatesCache(result)
            }

            result
        } catch (e: Exception) {
            println("FMS_DEBUG: getExchangeRates failed: ${e.message}")
            // Fallback to cache
            getCachedExchangeRates() ?: throw e
        }
    }

    // --- Cache Helpers ---

    fun getCachedMarketData(): List<MarketData> {
        return try {
            database?.dashboardQueries?.getMarketData()?.executeAsList()?.map {
                MarketData(
                    it.name,
                    it.marketValue,
                    it.changeText,
                    it.trend
                )
            } ?: emptyList()
        } catch (e: Exception) {
            println("FMS_DEBUG: getCachedMarketData error: ${e.message}")
            emptyList()
        }
    }

    fun saveMarketDataCache(data: List<MarketData>) {
        if (data.isEmpty()) return
        // The transaction makes the delete and the inserts one unit, so a failed insert rolls back
        // and the previous cache stays. Errors are logged and swallowed, so a caching failure
        // never fails a fetch.
        try {
            // Replace the whole cache so no old entries remain
            database?.transaction {
                database.dashboardQueries.deleteAllMarketData()
                data.forEach { item ->
                    database.dashboardQueries.insertMarketData(
                        item.name,
                        item.value,
                        item.change,
                        item.trend
                    )
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving market data cache: ${e.message}")
        }
    }

}
