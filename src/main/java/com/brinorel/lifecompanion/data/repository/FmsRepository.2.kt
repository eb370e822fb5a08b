package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Account
import com.brinorel.lifecompanion.data.models.ExchangeRateResponse
import com.brinorel.lifecompanion.data.models.Subscription
import com.brinorel.lifecompanion.data.models.UserSummary
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FmsRepository(private val client: SupabaseClient, private val database: LifeCompanionDatabase?) {
    
    private val json = Json { ignoreUnknownKeys = true }

    // --- Subscriptions & Trials ---
    
    suspend fun getActiveSubscription(userId: String): Subscription? {
        // The "GUEST" id never has server data, so it skips the query and means no subscription.
        if (userId == "GUEST") return null
        return try {
            // Only the first matching row is used, and a query or decode failure also returns
            // null. Callers cannot tell "no subscription" apart from "lookup failed".
            client.from("subscriptions").select { filter { eq("user_id", userId) } }.decodeList<Subscription>().firstOrNull()
        } catch (e: Exception) { 
            println("FMS_DEBUG: getActiveSubscription failed: ${e.message}")
            null 
        }
    }

    suspend fun startProTrial(userId: String) {
        if (userId == "GUEST") return
        // Unlike the subscription lookup, failures here are not caught and reach the caller.
        client.functions.invoke(function = "start-pro-trial", body = buildJsonObject { put("user_id", userId) })
    }

    // --- Portfolio & Dashboard ---
    
    suspend fun getAccounts(userId: String): List<Account> {
        if (userId == "GUEST") return emptyList()
        // Errors propagate. A guest gets an empty list without any network call.
        return client.from("accounts").select(columns = Columns.list("id", "currency", "balance")) { filter { eq("user_id", userId) } }.decodeList<Account>()
    }

    // --- Offline Caching ---

    fun getCachedDashboardStats(userId: String): CachedStats? {
        return try {
            // Returns null both when no database is attached and when this user has no cached row.
            val cached = database?.dashboardQueries?.getStats(userId)?.executeAsOneOrNull() ?: return null
            
            // SQLite counts are Longs and are narrowed back to Int. isTrialActive is stored as
            // 1/0, and any non-zero value reads as true.
            CachedStats(
                totalBalance = cached.totalBalance,
                monthlyReturn = cached.monthlyReturn,
                yearlyReturn = cached.yearlyReturn,
                activeAccounts = cached.activeAccounts.toInt(),
                totalInvested = cached.totalInvested,
                summary = UserSummary(
                    transCnt = cached.transCnt.toInt(),
                    alertCnt = cached.alertCnt.toInt(),
                    bestP = cached.bestPerformer,
                    worstP = cached.worstPerformer,
                    mostTraded = cached.mostTraded
                ),
                trialDaysLeft = cached.trialDaysLeft?.toInt(),
                isTrialActive = cached.isTrialActive != 0L
            )
        } catch (e: Exception) {
            println("FMS_DEBUG: getCachedDashboardStats error: ${e.message}")
            null
        }
    }

    fun saveDashboardStats(userId: String, stats: CachedStats) {
        try {
            // This does nothing when the database is null. The row is stamped with the save time,
            // not with the time the stats were computed.
            database?.dashboardQueries?.insertStats(
                userId = userId,
                totalBalance = stats.totalBalance,
                monthlyReturn = stats.monthlyReturn,
                yearlyReturn = stats.yearlyReturn,
                activeAccounts = stats.activeAccounts.toLong(),
                totalInvested = stats.totalInvested,
                transCnt = stats.summary.transCnt.toLong(),
                alertCnt = stats.summary.alertCnt.toLong(),
                bestPerformer = stats.summary.bestP,
                worstPerformer = stats.summary.worstP,
                mostTraded = stats.summary.mostTraded,
                trialDaysLeft = stats.trialDaysLeft?.toLong(),
                isTrialActive = if (stats.isTrialActive) 1L else 0L,
                lastUpdated = currentTimeMillis()
            )
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving dashboard stats: ${e.message}")
        }
    }

    fun getCachedExchangeRates(): ExchangeRateResponse? {
        return try {
            // Exchange rates are single-row cache
            val cached = database?.dashboardQueries?.getExchangeRates()?.executeAsOneOrNull()
            if (cached != null) {
                // Rates are stored as a JSON string. A malformed or mismatched payload throws here
                // and is reported as no cache (null), the same as an empty table.
                val rates = json.decodeFromString<Map<String, Map<String, Double>>>(cached.ratesJson)
                // lastUpdated and source come from the cached row, so they reflect when the rates
                // were fetched.
                ExchangeRateResponse(rates, cached.lastUpdated, cached.source)
            } else null
        } catch (e: Exception) {
            println("FMS_DEBUG: getCachedExchangeRates error: ${e.message}")
            null
        }
    }

    fun saveExchangeRatesCache(data: ExchangeRateResponse) {
        // Protect cache from empty responses
        if (data.rates.isEmpty()) return
        
        try {
            database?.dashboardQueries?.insertExchangeRates(
                ratesJson = json.encodeToString(data.rates),
                lastUpdated = data.lastUpdated,
                source = data.source
            )
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving exchange rates cache: ${e.message}")
        }
    }
}
