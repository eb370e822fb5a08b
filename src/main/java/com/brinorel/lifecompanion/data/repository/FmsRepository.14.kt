package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Holding
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FmsRepository(
    private val client: SupabaseClient,
    private val database: LifeCompanionDatabase?
) {

    suspend fun updateWatchListNote(userId: String, typeCode: String, symbol: String, note: String) {
        // Guest sessions have no server-side watchlist, so no request is sent.
        if (userId == "GUEST") return
        client.postgrest.from("watchlist").update(
            buildJsonObject {
                put("note", note)
            }
        ) {
            // All three columns must match, so only this user's entry for that symbol is changed.
            filter {
                eq("user_id", userId)
                eq("type_code", typeCode)
                eq("symbol", symbol)
            }
        }
    }

    suspend fun removeFromWatchList(userId: String, typeCode: String, symbol: String) {
        if (userId == "GUEST") return
        client.postgrest.from("watchlist").delete {
            filter {
                eq("user_id", userId)
                eq("type_code", typeCode)
                eq("symbol", symbol)
            }
        }
    }

    /**
     * Returns null when there is no database, no cached row, or the query throws.
     */
    fun getCachedPortfolioSummary(userId: String): CachedPortfolioSummary? {
        return try {
            database?.dashboardQueries?.getPortfolioSummary(userId)?.executeAsOneOrNull()?.let {
                CachedPortfolioSummary(
                    cashValue = it.cashValue,
                    securityValue = it.securityValue,
                    totalGain = it.totalGain,
                    totalInvested = it.totalInvested
                )
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: getCachedPortfolioSummary error: ${e.message}")
            null
        }
    }

    /**
     * Returns an empty list when there is no database or the query throws. A null longName becomes
     * "".
     */
    fun getCachedHoldings(userId: String): List<Holding> {
        return try {
            database?.dashboardQueries?.getHoldings(userId)?.executeAsList()?.map {
                Holding(
                    symbol = it.symbol,
                    quantity = it.quantity,
                    bookPrice = it.bookPrice,
                    price = it.price,
                    close = it.close,
                    gain = it.gain,
                    pct = it.pct,
                    settleDate = it.settleDate,
                    accountName = it.accountName,
                    type = it.type,
                    assetType = it.assetType,
                    longName = it.longName ?: ""
                )
            } ?: emptyList()
        } catch (e: Exception) {
            println("FMS_DEBUG: getCachedHoldings error: ${e.message}")
            emptyList()
        }
    }

    fun savePortfolioCache(userId: String, summary: CachedPortfolioSummary, holdings: List<Holding>) {
        // Skip the write when there are no holdings and cash and securities are both zero, so an
        // empty result never replaces an existing cache.
        if (holdings.isEmpty() && summary.cashValue == 0.0 && summary.securityValue == 0.0) return
        
        try {
            // One transaction, so the summary and holdings are written together, and an exception
            // rolls both back before the catch logs it.
            database?.transaction {
                database.dashboardQueries.insertPortfolioSummary(
                    userId = userId,
                    cashValue = summary.cashValue,
                    securityValue = summary.securityValue,
                    totalGain = summary.totalGain,
                    totalInvested = summary.totalInvested,
                    lastUpdated = currentTimeMillis()
                )
                
                // An empty list leaves the previously cached holdings in place while the summary
                // is still refreshed.
                if (holdings.isNotEmpty()) {
                    // Clear old cache for this user before inserting the new holdings
                    database.dashboardQueries.deleteHoldings(userId)
                    
                    // The id joins symbol, user and account, e.g. "AAPL_u1_TFSA", so one symbol
                    // held in two accounts gets two rows.
                    holdings.forEach { h ->
                        database.dashboardQueries.insertHolding(
                            id = "${h.symbol}_${userId}_${h.accountName}",
                            userId = userId,
                            symbol = h.symbol,
                            quantity = h.quantity,
                            bookPrice = h.bookPrice,
                            price = h.price,
                            close = h.close,
                            gain = h.gain,
                            pct = h.pct,
                            settleDate = h.settleDate,
                            accountName = h.accountName,
                            type = h.type,
                            assetType = h.assetType,
                            longName = h.longName ?: ""
                        )
                    }
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving portfolio cache: ${e.message}")
        }
    }
}
