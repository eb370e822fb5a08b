/*
 * Fronts a remote backend reached through Supabase (edge functions, table queries and an exec_sql
 * RPC that runs SQL text built here) and mirrors most results into an optional local database plus
 * a key-value Settings store. Most reads follow one path: call the server, decode a payload that
 * may arrive as an array, a single object or a string holding either, write the rows to the local
 * cache when the list is non-empty, and return them. When the call throws, the cached rows are
 * returned instead, and a few methods rethrow when that cache is empty too. Writes for alerts,
 * password entries and the signals flag touch local storage before the server, and stored
 * last-updated times let later syncs keep local edits that are only seconds old. The user id
 * "GUEST" short-circuits most user-scoped calls, and with no database every database read yields
 * an empty list or null while every database write does nothing.
 */
package com.brinorel.lifecompanion.data.repository

import com.russhwolf.settings.Settings
import com.brinorel.lifecompanion.data.models.Account
import com.brinorel.lifecompanion.data.models.AppSetting
import com.brinorel.lifecompanion.data.models.BenchmarkData
import com.brinorel.lifecompanion.data.models.BenchmarkRow
import com.brinorel.lifecompanion.data.models.Country
import com.brinorel.lifecompanion.data.models.CountryEntity
import com.brinorel.lifecompanion.data.models.CryptoPayment
import com.brinorel.lifecompanion.data.models.ExchangeRateResponse
import com.brinorel.lifecompanion.data.models.FmsAlert
import com.brinorel.lifecompanion.data.models.FmsBalance
import com.brinorel.lifecompanion.data.models.FmsCode
import com.brinorel.lifecompanion.data.models.Holding
import com.brinorel.lifecompanion.data.models.MarketData
import com.brinorel.lifecompanion.data.models.PasswordEntry
import com.brinorel.lifecompanion.data.models.SDataRow
import com.brinorel.lifecompanion.data.models.StaData
import com.brinorel.lifecompanion.data.models.Subscription
import com.brinorel.lifecompanion.data.models.SupportedCrypto
import com.brinorel.lifecompanion.data.models.SymbolStats
import com.brinorel.lifecompanion.data.models.TopMoverRow
import com.brinorel.lifecompanion.data.models.UserSummary
import com.brinorel.lifecompanion.data.models.WatchListItem
import com.brinorel.lifecompanion.data.models.WatchListType
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.result.PostgrestResult
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Decodes an exec_sql result into a list, accepting an array, a single object
 * or a string holding either. Empty or unparsable data yields an empty list.
 */
private inline fun <reified T> PostgrestResult.parseListResponse(json: Json): List<T> {
    val data = this.data
    if (data == "null" || data.isEmpty() || data == "[]") return emptyList()
    return try {
        // The json instance comes from the caller, so the repository's lenient settings apply.
        // Both getStGain variants and getTopBuy reach this extension through a PostgrestResult,
        // while the class's own String overload serves refreshData and getBenchmarkHistory.
        when (val element = json.parseToJsonElement(data)) {
            is JsonArray -> json.decodeFromJsonElement<List<T>>(element)
            is JsonObject -> listOf(json.decodeFromJsonElement<T>(element))
            is JsonPrimitive -> try {
                // A body that is a JSON string, such as "[{\"val\":2.5}]", parses as a primitive
                // whose content is parsed a second time. The content is tried first as a list and
                // then, if that throws, as a single row. If both attempts fail, the outer catch
                // returns the empty list.
                json.decodeFromString<List<T>>(element.content)
            } catch (e: Exception) {
                listOf(json.decodeFromString<T>(element.content))
            }
        }
    } catch (e: Exception) {
        // Failures never propagate from here. The type name and the whole raw payload are printed,
        // and the caller gets an empty list, which every caller treats the same way as an answer
        // with no rows.
        println("FMS_DEBUG: parseListResponse failed for ${T::class.simpleName}: ${e.message}\nData: $data")
        emptyList()
    }
}

/**
 * Constructor inputs: client carries every remote call, database is the optional local cache, and
 * settings holds per-user flags and the PIN hash under keys suffixed with the user id. When no
 * settings are passed, a default Settings() instance is created.
 */
class FmsRepository(
    private val client: SupabaseClient,
    private val database: LifeCompanionDatabase? = null,
    private val settings: Settings = Settings()
) {

    init {
        println("FMS_DEBUG: FmsRepository initialized")
    }

    /**
     * Shared by every decode in the class. ignoreUnknownKeys lets rows with extra columns decode,
     * isLenient accepts loosely formatted JSON, and allowSpecialFloatingPointValues accepts NaN
     * and Infinity. coerceInputValues replaces a null or unknown value with the property's default
     * where the property has one.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        allowSpecialFloatingPointValues = true
        coerceInputValues = true
    }

    // Maps a language name to its short code, defaulting to English
    private fun mapLanguage(language: String): String {
        // The comparison ignores case, so "FRENCH" gives "FR". Any other input, including
        // "English", an empty string or an unknown name, gives "EN". Several callers still key
        // their local cache by the raw language string rather than this code.
        val lowercase = language.lowercase()
        val result = when {
            lowercase == "chinese" -> "ZH"
            lowercase == "french" -> "FR"
            else -> "EN"
        }
        println("FMS_DEBUG: mapLanguage input: '$language', output: '$result'")
        return result
    }

    /**
     * Runs the get-market-data edge function and decodes its body text as a list. A successful but
     * empty list is returned as is and is not written to the cache, so the stored rows survive an
     * empty answer.
     */
    suspend fun getMarketData(): List<MarketData> {
        return try {
            val response = client.functions.invoke("get-market-data")
            val result = json.decodeFromString<List<MarketData>>(response.bodyAsText())

            // Cache successful result
            if (result.isNotEmpty()) {
                saveMarketDataCache(result)
            }

            result
        } catch (e: Exception) {
            println("FMS_DEBUG: getMarketData failed: ${e.message}")
            // Fallback to cache
            val cached = getCachedMarketData()
            // Decode errors also land in this catch, not only network errors. Cached rows are used
            // only when at least one exists.
            if (cached.isNotEmpty()) {
                cached
            } else {
                // If cache is also empty, re-throw original error
                throw e
            }
        }
    }

    /**
     * Same flow as getMarketData, except that emptiness is judged by the rates map. A response
     * with no rates is still returned to the caller, but saveExchangeRatesCache refuses to store
     * it. On failure the single cached row is returned, or the original exception is rethrown when
     * none exists.
     */
    suspend fun getExchangeRates(): ExchangeRateResponse {
        return try {
            val response = client.functions.invoke("get-exchange-rates")
            val result = json.decodeFromString<ExchangeRateResponse>(response.bodyAsText())

            // Cache successful result
            if (result.rates.isNotEmpty()) {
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
            // Cached columns map by position onto the MarketData constructor: marketValue fills
            // the slot that saveMarketDataCache reads as value, and changeText fills the slot it
            // reads as change. Any database error gives an empty list.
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

    /**
     * Clears and refills the whole market data table inside one transaction. Any exception is
     * printed and swallowed, so callers cannot tell whether the cache was written.
     */
    fun saveMarketDataCache(data: List<MarketData>) {
        if (data.isEmpty()) return
        try {
            // Replace the whole cache so no old entries remain
            database?.transaction {
                // database is a constructor val, so inside this block it is known to be non-null
                // and the queries are called without ?. checks. The block runs only when
                // database?.transaction found a database.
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


    // --- Subscriptions & Trials ---
    
    suspend fun getActiveSubscription(userId: String): Subscription? {
        // Returns the first subscriptions row matching the user id, with no ordering applied. A
        // guest id, no matching row or any failure all give null.
        if (userId == "GUEST") return null
        return try {
            client.from("subscriptions").select { filter { eq("user_id", userId) } }.decodeList<Subscription>().firstOrNull()
        } catch (e: Exception) { 
            println("FMS_DEBUG: getActiveSubscription failed: ${e.message}")
            null 
        }
    }

    /**
     * Nothing is caught here, so an error from the start-pro-trial function reaches the caller.
     * Guests return without calling it.
     */
    suspend fun startProTrial(userId: String) {
        if (userId == "GUEST") return
        client.functions.invoke(function = "start-pro-trial", body = buildJsonObject { put("user_id", userId) })
    }

    // --- Portfolio & Dashboard ---
    
    suspend fun getAccounts(userId: String): List<Account> {
        // Requests only the id, currency and balance columns. Errors propagate, and no cache is
        // consulted or written.
        if (userId == "GUEST") return emptyList()
        return client.from("accounts").select(columns = Columns.list("id", "currency", "balance")) { filter { eq("user_id", userId) } }.decodeList<Account>()
    }

    // --- Offline Caching ---

    fun getCachedDashboardStats(userId: String): CachedStats? {
        return try {
            // Returns null when no database is present or when the user has no stored row. Counts
            // are stored as Long and narrowed back to Int. The trial flag is stored as an integer,
            // and any non-zero value reads as true.
            val cached = database?.dashboardQueries?.getStats(userId)?.executeAsOneOrNull() ?: return null
            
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

    /**
     * Writes one stats row for the user, encoding the boolean as 1 or 0 so that
     * getCachedDashboardStats can decode it. The row is stamped with the current time. Errors are
     * printed only.
     */
    fun saveDashboardStats(userId: String, stats: CachedStats) {
        try {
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
                // ratesJson holds the map that saveExchangeRatesCache encoded. The nested
                // Map<String, Map<String, Double>> shape must match that encoder, or this decode
                // throws and the method returns null.
                val rates = json.decodeFromString<Map<String, Map<String, Double>>>(cached.ratesJson)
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
            // The whole rates map is stored as JSON text in a single column, together with its
            // lastUpdated and source values.
            database?.dashboardQueries?.insertExchangeRates(
                ratesJson = json.encodeToString(data.rates),
                lastUpdated = data.lastUpdated,
                source = data.source
            )
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving exchange rates cache: ${e.message}")
        }
    }

    suspend fun getFmsBalances(): List<FmsBalance> {
        return try {
            // There is no cache for balances. The failure is printed and rethrown, so callers must
            // handle it.
            client.postgrest.from("fms_balances").select().decodeList<FmsBalance>()
        } catch (e: Exception) {
            println("FMS_DEBUG: getFmsBalances failed: ${e.message}")
            throw e
        }
    }

    suspend fun getUserSummary(userId: String): UserSummary? {
        if (userId == "GUEST") return null
        // Selects the listed columns for one user and keeps the first row only. Errors propagate,
        // and a user with no row gives null.
        return client.postgrest.from("user_summary")
            .select(Columns.list(
                "trans_cnt", "worstp", "bestp", "most_traded",
                "alert_cnt", "account_cnt", "net_worth", "total_invested", "total_gain", "monthly_return", "yearly_return"
            )) {
                filter { eq("user_id", userId) }
            }
            .decodeList<UserSummary>().firstOrNull()
    }

    /**
     * Returns 0.0 for a guest without a call. Otherwise it runs pkg.st_gain_cumulative through
     * exec_sql and reads the single value from the result.
     */
    suspend fun getStGainCumulative(userId: String, cutoffDate: String?): Double {
        if (userId == "GUEST") return 0.0
        // Single quotes are doubled so the values stay inside their SQL string literals
        val dateParam = if (cutoffDate.isNullOrEmpty()) "NULL" else "'${cutoffDate.replace("'", "''")}'::date"
        // Worked example: a null or empty cutoffDate yields "SELECT
        // pkg.st_gain_cumulative('<id>'::uuid, NULL) AS val". A non-empty cutoffDate is quoted and
        // cast with ::date.
        val query = "SELECT pkg.st_gain_cumulative('${userId.replace("'", "''")}'::uuid, $dateParam) AS val"
        
        // This call sits outside any try, so a network or server error reaches the caller. Only
        // parse failures further down are turned into 0.0.
        val res = client.postgrest.rpc(
            function = "exec_sql",
            parameters = buildJsonObject { put("query", query) }
        )
        // The result may be a JSON array of rows, a single row object, or a string holding either
        val data = res.data
        val results: List<Map<String, Double>> = if (data == "null" || data.isEmpty() || data == "[]") {
            emptyList()
        } else {
            try {
                when (val element = json.parseToJsonElement(data)) {
                    is JsonArray -> json.decodeFromJsonElement<List<Map<String, Double>>>(element)
                    is JsonObject -> listOf(json.decodeFromJsonElement<Map<String, Double>>(element))
                    is JsonPrimitive -> try {
                        json.decodeFromString<List<Map<String, Double>>>(element.content)
                    } catch (e: Exception) {
                        listOf(json.decodeFromString<Map<String, Double>>(element.content))
                    }
                }
            } catch (e: Exception) {
                println("FMS_DEBUG: parseListResponse failed for ${Map::class.simpleName}: ${e.message}\nData: $data")
                emptyList()
            }
        }
        // "val" is the alias chosen in the SQL. No row, a missing key or a failed parse all give
        // 0.0, so a real gain of zero looks the same as those cases.
        return results.firstOrNull()?.get("val") ?: 0.0
    }


    /**
     * Same pattern as getStGainCumulative, but startDate is required and is always cast with
     * ::date. An RPC error propagates, while a parse failure gives 0.0 through the shared
     * extension.
     */
    suspend fun getStGain(userId: String, startDate: String): Double {
        if (userId == "GUEST") return 0.0
        // Single quotes are doubled so the values stay inside their SQL literals
        val query = "SELECT pkg.st_gain('${userId.replace("'", "''")}'::uuid, '${startDate.replace("'", "''")}'::date) AS val"
        return client.postgrest.rpc("exec_sql", buildJsonObject {
            put("query", query)
        }).parseListResponse<Map<String, Double>>(json).firstOrNull()?.get("val") ?: 0.0
    }

    /**
     * Calls pkg.st_gain with the year as a bigint second argument instead of a date. The Int is
     * written directly into the SQL, so it needs no quoting.
     */
    suspend fun getStGainYearly(userId: String, year: Int): Double {
        if (userId == "GUEST") return 0.0
        // Single quotes are doubled so the value stays inside its SQL literal
        val query = "SELECT pkg.st_gain('${userId.replace("'", "''")}'::uuid, $year::bigint) AS val"
        return client.postgrest.rpc("exec_sql", buildJsonObject {
            put("query", query)
        }).parseListResponse<Map<String, Double>>(json).firstOrNull()?.get("val") ?: 0.0
    }

    suspend fun getTopBuy(): List<TopMoverRow> {
        // Falls back to the cached movers when the query fails
        return try {
            // Rows come sorted by market and then by rk, and that rk is stored with each row in
            // the cache.
            val query = "SELECT * FROM fms.fms_top_buy ORDER BY market, rk"
            println("FMS_DEBUG_MOVERS: getTopBuy executing: $query")
            val res = client.postgrest.rpc("exec_sql", buildJsonObject { put("query", query) }).parseListResponse<TopMoverRow>(json)
            // Rows are cached under the type "BUY". An empty or unparsable answer yields an empty
            // list and leaves the cache alone; only an exception from the call itself falls back
            // to the cached rows.
            if (res.isNotEmpty()) saveMarketMoversCache(res, "BUY")
            res
        } catch (e: Exception) {
            println("FMS_DEBUG_MOVERS: getTopBuy failed: ${e.message}")
            getCachedMarketMovers("BUY")
        }
    }


    /**
     * Mirrors getTopBuy for the sell view with the parsing written out inline, and caches under
     * "SELL". As there, a parse failure returns an empty list rather than the cache, because that
     * exception is caught before the outer catch.
     */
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

    /**
     * type must match the tag used when saving, "BUY" or "SELL". Cached price, chg and pct fill
     * the close, priceChanged and pricePct fields.
     */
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

    /**
     * Deletes only the rows of this type before inserting, so the buy and sell caches are replaced
     * independently of each other.
     */
    private fun saveMarketMoversCache(data: List<TopMoverRow>, type: String) {
        try {
            database?.transaction {
                database.fmsQueries.deleteMarketMoversByType(type)
                // Null prices and changes are stored as 0.0, so rows read back from the cache show
                // 0.0 where the server had sent null.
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

    /**
     * This method never writes the holdings cache; savePortfolioCache does that. On failure it
     * returns the cached holdings, or rethrows the original error when there are none.
     */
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


    /**
     * An empty symbol list returns at once without a query. Rows are limited to the given symbols
     * with tdate at or after sinceDate, in ascending tdate order. The cache lookup on failure uses
     * the same two filters.
     */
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

    /**
     * Any database error gives an empty list, and nothing is printed.
     */
    fun getCachedSparklineData(symbols: List<String>, sinceDate: String): List<SDataRow> {
        return try {
            database?.fmsQueries?.getSparklineData(symbols, sinceDate)?.executeAsList()?.map {
                SDataRow(it.symbol, it.tdate, it.close)
            } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Unlike the movers and watch-list caches, no delete runs before these inserts, so rows from
     * earlier calls stay in the table.
     */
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
        // The cache is keyed by the caller's language string, while the SQL uses the mapped code.
        // "english" and "English" therefore share server rows but keep separate cache entries.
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
            // Rows are decoded as raw JSON objects and read by key. A missing code or descript
            // becomes "". A field that is not a primitive throws, and the outer catch then falls
            // back to the cache.
            val types = allTypes.map { 
                WatchListType(
                    code = it["code"]?.jsonPrimitive?.content ?: "",
                    descript = it["descript"]?.jsonPrimitive?.content ?: ""
                )
            }
            
            // The cache is only replaced when at least one type came back. The language column
            // selected in the SQL is not used.
            if (types.isNotEmpty()) saveWatchListTypes(language, types)
            types
        } catch (e: Exception) {
            println("FMS_DEBUG: getWatchListTypes failed: ${e.message}")
            getCachedWatchListTypes(language)
        }
    }

    /**
     * Reads by the same raw language string that saveWatchListTypes stored. Errors give an empty
     * list.
     */
    fun getCachedWatchListTypes(language: String): List<WatchListType> {
        return try {
            database?.fmsQueries?.getWatchListTypes(language)?.executeAsList()?.map {
                WatchListType(it.code, it.descript)
            } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Deletes the types for this language and then inserts the new ones, inside one transaction.
     */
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


    /**
     * Reads only from the local table and never calls the server. refreshData is what fills this
     * table.
     */
    fun getCountries(): List<CountryEntity> {
        return try {
            database?.fmsQueries?.getCountries()?.executeAsList() ?: emptyList()
        } catch (e: Exception) {
            println("FMS_DEBUG: getCountries local failed: ${e.message}")
            emptyList()
        }
    }

    /**
     * Runs three syncs in order: countries for the mapped language, then for a non-guest the watch
     * list, then stats for the symbols in the cached watch list. The returned lists are discarded,
     * because the only effect wanted is the cache writes.
     */
    suspend fun refreshData(userId: String, language: String) {
        // Sync Countries
        try {
            val dbLang = mapLanguage(language)
            val query = "SELECT code, category_code, name, language, description, latitude, longitude, " +
                    "population, area, continent, geojson, created_at, modified_at FROM fms.countries WHERE language = '${dbLang.replace("'", "''")}'"
            val res = client.postgrest.rpc("exec_sql", buildJsonObject { put("query", query) })
            // Uses the class's String overload of parseListResponse. Countries are inserted
            // without deleting old rows first, and population is widened to Long for storage.
            val list = parseListResponse<Country>(res.data)
            if (list.isNotEmpty()) {
                database?.transaction {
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

        // The stats step reads the cached watch list after getWatchList has run, so it sees rows
        // that call just saved. If that fetch failed or came back empty, it sees the older cached
        // rows instead.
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

    /**
     * The LEFT JOINs keep every watch-list row even without a matching code or symbol row;
     * type_description, name, shortname and exchange are then null. Rows are ordered by symbol. An
     * empty answer is returned as is and leaves the cached rows in place.
     */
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
            // A non-empty list replaces all of this user's cached watch-list rows.
            if (list.isNotEmpty()) {
                saveWatchList(userId, list)
            }
            list
        } catch (e: Exception) {
            println("FMS_DEBUG: getWatchList failed: ${e.message}")
            getCachedWatchList(userId)
        }
    }

    /**
     * Reads the rows that saveWatchList stored for the user, field by field. Any database error
     * gives an empty list.
     */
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

    /**
     * Deletes every cached row for the user and then inserts the new list, in one transaction.
     */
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
    /**
     * An empty symbol list returns at once without building SQL. A non-empty answer is cached, and
     * an exception falls back to the cached stats for the same symbols.
     */
    suspend fun getSymbolStats(symbols: List<String>): List<SymbolStats> {
        println("FMS_DEBUG: getSymbolStats called with symbols: $symbols")
        if (symbols.isEmpty()) return emptyList()
        
        // Worked example: ["AB", "C'D"] becomes 'AB','C''D', and that text is placed inside IN (
        // ).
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
            // Only a non-empty list is saved, so an empty answer leaves the stored stats
            // unchanged.
            if (list.isNotEmpty()) {
                saveSymbolStats(list)
            }
            list
        } catch (e: Exception) {
            println("FMS_DEBUG: getSymbolStats failed: ${e.message}")
            getCachedSymbolStats(symbols)
        }
    }

    /**
     * Returns only the cached rows whose symbol is in the list. Any database error gives an empty
     * list.
     */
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

    /**
     * Every row in the batch gets the same timestamp. No delete runs first, and each stat is
     * written through insertSymbolStat.
     */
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


    /**
     * Same fetch, parse, cache and fallback flow as getSymbolStats, reading from fms.sta. Rows are
     * saved with the signal flag cleared.
     */
    suspend fun getStaData(symbols: List<String>): List<StaData> {
        println("FMS_DEBUG: getStaData called with symbols: $symbols")
        if (symbols.isEmpty()) return emptyList()
        // Single quotes are doubled so a symbol cannot leave its SQL string literal
        val symbolsStr = symbols.joinToString(",") { "'${it.replace("'", "''")}'" }
        val query = "SELECT symbol, open, close, buy_signal, buy_reason, sell_signal, sell_reason, max_gain, max_gain_reason, adj_periods, f1, f2, f3, f4, f5, f6, f7, f8, f9, high, low, volume, year_high, year_low, status, exchange, updated FROM fms.sta WHERE symbol IN ($symbolsStr) ORDER BY symbol"
        return try {
            val response = client.postgrest.rpc("exec_sql", buildJsonObject { put("query", query) })
            println("FMS_DEBUG: getStaData query: $query")
            println("FMS_DEBUG: getStaData response: ${response.data}")
            val data = response.data
            val list = if (data.isNotEmpty() && data != "null" && data != "[]") {
                // The response may be an array, a single object, or either of them encoded as a JSON string
                try {
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement<List<StaData>>(element)
                        is JsonObject -> listOf(json.decodeFromJsonElement<StaData>(element))
                        is JsonPrimitive -> try {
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
            if (list.isNotEmpty()) {
                saveStaData(list)
            }
            list
        } catch (e: Exception) {
            println("FMS_DEBUG: getStaData failed: ${e.message}")
            getCachedStaData(symbols)
        }
    }

    /**
     * Chooses the rows by mode. isSignal reads the signal rows and ignores symbols; otherwise an
     * empty list reads all cached rows, and a non-empty list filters by symbol. The open_ column
     * fills openPrice, and the Long columns f1 to f9 and status are narrowed to Int.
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
     * With isSignal set, every stored signal row is deleted before the inserts, so the signal set
     * is replaced. Without it, rows are added with the flag 0 and nothing is cleared. The 1 or 0
     * flag is what lets getCachedStaData pick out the signal rows.
     */
    private fun saveStaData(sta: List<StaData>, isSignal: Boolean = false) {
        try {
            database?.transaction {
                // Taken once, so every row in this batch gets the same lastUpdated.
                val now = currentTimeMillis()
                if (isSignal) {
                    database.fmsQueries.deleteAllSignals()
                }
                sta.forEach {
                    database.fmsQueries.insertStaData(
                        symbol = it.symbol,
                        close = it.close,
                        open = it.openPrice,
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
                        lastUpdated = now
                    )
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving StaData: ${e.message}")
        }
    }

    /**
     * A guest receives whatever alerts are cached locally, not an empty list. For other users the
     * server list is merged into the cache by saveFmsAlerts, and the cache is what gets returned.
     */
    suspend fun getFmsAlerts(userId: String): List<FmsAlert> {
        if (userId == "GUEST") return getCachedFmsAlerts(userId)
        // Quotes in the id are doubled so it stays a single SQL string literal
        val sql = "SELECT id, user_id, alerttypeid, comparator, uservalue, parameter1, parameter2, enabled, symbol, created, updated, note, direction FROM alerts WHERE user_id='${userId.replace("'", "''")}' ORDER BY created DESC"
        return try {
            val res = client.postgrest.rpc("exec_sql", buildJsonObject { put("query", sql) })
            println("FMS_DEBUG: getFmsAlerts response: ${res.data}")
            val data = res.data
            // The response may be a JSON array, a single object, or a string holding either
            val alerts: List<FmsAlert> = if (data != "null" && data.isNotEmpty() && data != "[]") {
                try {
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement(ListSerializer(FmsAlert.serializer()), element)
                        is JsonObject -> listOf(json.decodeFromJsonElement(FmsAlert.serializer(), element))
                        is JsonPrimitive -> try {
                            json.decodeFromString(ListSerializer(FmsAlert.serializer()), element.content)
                        } catch (e: Exception) {
                            listOf(json.decodeFromString(FmsAlert.serializer(), element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${FmsAlert::class.simpleName}: ${e.message}\nData: $data")
                    emptyList()
                }
            } else {
                emptyList()
            }
            // Unlike the other fetchers, an empty list is passed on too. saveFmsAlerts then drops
            // cached alerts that no longer exist on the server, unless they were edited locally
            // within the last 10000 ms.
            saveFmsAlerts(userId, alerts)
            // The merged cache is returned rather than the network list, so local edits that
            // saveFmsAlerts kept are visible to the caller.
            getCachedFmsAlerts(userId)
        } catch (e: Exception) {
            println("FMS_DEBUG: getFmsAlerts failed: ${e.message}")
            getCachedFmsAlerts(userId)
        }
    }

    /**
     * The enabled flag is stored as an integer, and any non-zero value reads as true. Any database
     * error gives an empty list.
     */
    fun getCachedFmsAlerts(userId: String): List<FmsAlert> = try {
        database?.fmsQueries?.getFmsAlerts(userId)?.executeAsList()?.map { e ->
            FmsAlert(
                id = e.id.toInt(),
                userId = e.userId,
                alertTypeId = e.alertTypeId.toInt(),
                comparator = e.comparator?.toInt(),
                userValue = e.userValue,
                parameter1 = e.parameter1,
                parameter2 = e.parameter2,
                enabled = e.enabled != 0L,
                symbol = e.symbol,
                created = e.created,
                updated = e.updated,
                note = e.note,
                direction = e.direction?.toInt()
            )
        } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Merges server alerts into the cache with timing rules. Rows with id 0 are local placeholders
     * for alerts still being inserted. Rows written from the network get lastUpdated 0, while rows
     * saved locally carry their save time. All windows are measured from one now value taken at
     * the start.
     */
    private fun saveFmsAlerts(userId: String, alerts: List<FmsAlert>) {
        try {
            val now = currentTimeMillis()
            // Snapshot of the cache taken before the network data is written
            val cachedAlerts = database?.fmsQueries?.getFmsAlerts(userId)?.executeAsList() ?: emptyList()
            
            // The snapshot was read before this transaction, so every check below compares against
            // the cache as it was before any row here is changed.
            database?.transaction {
                // Find any local records with ID=0 that match incoming data (symbol + type)
                val idZeroAlerts = cachedAlerts.filter { it.id == 0L }
                // A placeholder with id 0 is dropped when the server returns an alert with the
                // same symbol and type and the placeholder is under 15000 ms old. Older
                // placeholders never match and stay in the cache.
                alerts.forEach { a ->
                    val matchingIdZero = idZeroAlerts.find { 
                        it.symbol == a.symbol && 
                        it.alertTypeId == a.alertTypeId.toLong() && 
                        (now - it.lastUpdated) < 15000 // Only consider very recent local changes
                    }
                    
                    if (matchingIdZero != null) {
                        println("FMS_DEBUG: Network alert ${a.id} matches local id=0 alert. Deleting id=0 version.")
                        // Delete the local record with ID=0
                        database.fmsQueries.deleteFmsAlertByIdZero(a.symbol, a.alertTypeId.toLong())
                    }

                    // Worked example: now is 100000 and cached id 7 has lastUpdated 95000. The age
                    // is 5000, which is below 10000, so the server copy is skipped and the local
                    // edit stays. A row with lastUpdated 0 is always overwritten.
                    val existing = cachedAlerts.find { it.id == a.id.toLong() }
                    if (existing != null && existing.lastUpdated > 0 && (now - existing.lastUpdated) < 10000) {
                        println("FMS_DEBUG: Skipping cache update for alert ${a.id} - local version is recent")
                    } else {
                        // The final 0L is the lastUpdated value, so this row never counts as a
                        // recent local edit in a later merge.
                        database.fmsQueries.insertFmsAlert(
                            a.id.toLong(), a.userId, a.alertTypeId.toLong(), a.comparator?.toLong(), a.userValue,
                            a.parameter1, a.parameter2, if (a.enabled) 1L else 0L, a.symbol, a.created, a.updated,
                            a.note, a.direction?.toLong(), 0L
                        )
                    }
                }
                // Worked example: cached id 9 with lastUpdated 0 is absent from the server ids.
                // Its age, 100000, is at least 10000, so it is deleted. Placeholders with id 0 are
                // never removed by this step.
                val networkIds = alerts.map { it.id.toLong() }.toSet()
                cachedAlerts.forEach { c ->
                    if (c.id != 0L && !networkIds.contains(c.id) && (now - c.lastUpdated) >= 10000) {
                        database.fmsQueries.deleteFmsAlert(c.id)
                    }
                }
            }
        } catch (e: Exception) { println("FMS_DEBUG: Error saving FmsAlerts: ${e.message}") }
    }

    /**
     * Writes the alert to the cache first, with updated set to the current time, and then sends it
     * to the server. An id of 0 means a new alert: the id field is left out and the row is
     * inserted. Any other id updates that row. On failure the cached copy is not rolled back, and
     * the exception is rethrown after printing its stack trace.
     */
    suspend fun saveFmsAlert(alert: FmsAlert) {
        try {
            // Immediately reflect in cache
            saveFmsAlertToCache(alert.copy(updated = currentTimeMillis().toString()))
            
            // Nullable fields such as comparator and direction go out as JSON null when they are
            // null.
            val alertJson = buildJsonObject {
                if (alert.id != 0) put("id", alert.id)
                put("user_id", alert.userId)
                put("alerttypeid", alert.alertTypeId)
                put("comparator", alert.comparator)
                put("uservalue", alert.userValue)
                put("parameter1", alert.parameter1)
                put("parameter2", alert.parameter2)
                put("enabled", alert.enabled)
                put("symbol", alert.symbol)
                put("note", alert.note)
                put("direction", alert.direction)
            }
            println("FMS_DEBUG: Saving alert ${alert.id}: $alertJson")
            if (alert.id == 0) {
                val res = client.postgrest.from("alerts").insert(listOf(alertJson))
                println("FMS_DEBUG: Insert alert response: $res")
            } else {
                val res = client.postgrest.from("alerts").update(alertJson) {
                    filter { eq("id", alert.id) }
                }
                println("FMS_DEBUG: Update alert response: $res")
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: saveFmsAlert failed: ${e.message}")
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Stamps lastUpdated with the current time. That stamp is what saveFmsAlerts compares against
     * its 10000 ms and 15000 ms windows, so a freshly saved alert is not overwritten or dropped by
     * an immediate sync.
     */
    private fun saveFmsAlertToCache(a: FmsAlert) {
        try {
            database?.fmsQueries?.insertFmsAlert(
                id = a.id.toLong(),
                userId = a.userId,
                alertTypeId = a.alertTypeId.toLong(),
                comparator = a.comparator?.toLong(),
                userValue = a.userValue,
                parameter1 = a.parameter1,
                parameter2 = a.parameter2,
                enabled = if (a.enabled) 1L else 0L,
                symbol = a.symbol,
                created = a.created,
                updated = a.updated,
                note = a.note,
                direction = a.direction?.toLong(),
                lastUpdated = currentTimeMillis()
            )
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving single FmsAlert to cache: ${e.message}")
        }
    }

    /**
     * Deletes on the server first and removes the cached row only after that succeeds. If the
     * server call throws, the cache keeps the row and the error is rethrown.
     */
    suspend fun deleteFmsAlert(alertId: Int) {
        try {
            client.postgrest.from("alerts").delete {
                filter { eq("id", alertId) }
            }
            database?.fmsQueries?.deleteFmsAlert(alertId.toLong())
        } catch (e: Exception) {
            println("FMS_DEBUG: deleteFmsAlert failed: ${e.message}")
            throw e
        }
    }

    /**
     * Fetches FMS code definitions from the fms.codes table via RPC exec_sql.
     */
    suspend fun getFmsCodes(tname: String, categories: List<String>, language: String = "English"): List<FmsCode> {
        // The language default is "English", which maps to "EN". tname, every category and the
        // language code are quoted with their single quotes doubled.
        val dbLang = mapLanguage(language)
        val catsJoined = categories.joinToString(",") { "'${it.replace("'", "''")}'" }
        
        val sql = "SELECT tname, category, code, descript, parent FROM fms.codes " +
                  "WHERE tname='${tname.replace("'", "''")}' AND category IN ($catsJoined) AND language='${dbLang.replace("'", "''")}'"
        
        return try {
            val result = client.postgrest.rpc("exec_sql", buildJsonObject {
                put("query", sql)
            })
            val data = result.data
            val list: List<FmsCode> = if (data == "null" || data.isEmpty() || data == "[]") {
                emptyList()
            } else {
                try {
                    // The response may be an array, a single object, or a JSON-encoded string
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement<List<FmsCode>>(element)
                        is JsonObject -> listOf(json.decodeFromJsonElement<FmsCode>(element))
                        is JsonPrimitive -> try {
                            json.decodeFromString<List<FmsCode>>(element.content)
                        } catch (e: Exception) {
                            listOf(json.decodeFromString<FmsCode>(element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${FmsCode::class.simpleName}: ${e.message}\nData: $data")
                    emptyList<FmsCode>()
                }
            }
            // The cache is keyed by tname, the category list and the caller's raw language string,
            // and getCachedFmsCodes reads with the same three values.
            if (list.isNotEmpty()) saveFmsCodes(tname, categories, list, language)
            list
        } catch (e: Exception) {
            println("FMS_DEBUG: getFmsCodes failed: ${e.message}")
            getCachedFmsCodes(tname, categories, language)
        }
    }

    /**
     * Errors give an empty list. language must be the same raw string that was used when saving.
     */
    fun getCachedFmsCodes(tname: String, categories: List<String>, language: String = "English"): List<FmsCode> {
        return try {
            database?.fmsQueries?.getFmsCodes(tname, categories, language)
                ?.executeAsList()
                ?.map { FmsCode(it.tname, it.category, it.code, it.descript, it.parent) }
                ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Deletes the rows matching tname, categories and language, then inserts the new codes. The
     * language column is written with the caller's string rather than any language taken from the
     * rows.
     */
    private fun saveFmsCodes(tname: String, categories: List<String>, codes: List<FmsCode>, language: String) {
        try {
            if (database != null) {
                database.transaction {
                    database.fmsQueries.deleteFmsCodes(tname, categories, language)
                    codes.forEach {
                        database.fmsQueries.insertFmsCode(it.tname, it.category, it.code, language, it.descript, it.parent)
                    }
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: Error saving FmsCodes: ${e.message}")
        }
    }
    
    // Loads the user's signal rows: tries several SQL queries through an RPC call, parses
    // whatever comes back, and falls back to a direct table select and then to the cached data.
    suspend fun getMySignals(): List<StaData> {
        // The two SQL strings differ only in schema. The fms schema is tried before the public
        // one.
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

        // Takes the first query that returns rows, saves them as signals and returns them. An
        // empty answer or a thrown error moves on to the next query.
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
            // This select is reached only when neither query gave rows. Its result is returned
            // even when empty, and only an exception from it leads on to the cache.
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
    
    /**
     * Reads the locally stored flag for the user without a network call. It is false when the flag
     * has never been stored.
     */
    fun getCachedSignalsEnabled(userId: String): Boolean {
        return settings.getBoolean("signals_enabled_$userId", false)
    }
    
    /**
     * Worked example: updateSignalsEnabled runs at 50000 and this runs at 55000. The age is 5000,
     * below 10000, so the stored local value is returned. A missing timestamp reads as 0, which
     * always falls outside the window.
     */
    suspend fun getSignalsEnabled(userId: String): Boolean {
        val lastUpdateKey = "last_signals_enabled_update_$userId"
        val lastUpdate = settings.getLong(lastUpdateKey, 0L)
        val now = currentTimeMillis()
        
        // A local change made within the last 10 seconds wins over the server value.
        if (now - lastUpdate < 10000) {
            println("FMS_DEBUG: getSignalsEnabled - using local guard value")
            return settings.getBoolean("signals_enabled_$userId", false)
        }

        return try {
            val response = client.postgrest.from("profiles")
                .select(columns = Columns.list("signal_alerts_enabled")) {
                    filter { eq("id", userId) }
                }
            // A user with no profiles row gives false and leaves settings untouched. A missing or
            // non-boolean column value also reads as false.
            val data = response.decodeList<JsonObject>().firstOrNull() ?: return false
            val element = data["signal_alerts_enabled"]
            val enabled = element?.jsonPrimitive?.booleanOrNull ?: false
            // A server value that was read successfully overwrites the stored flag, so
            // getCachedSignalsEnabled reports it from then on.
            settings.putBoolean("signals_enabled_$userId", enabled)
            enabled
        } catch (e: Exception) {
            println("FMS_DEBUG: getSignalsEnabled failed: ${e.message}")
            settings.getBoolean("signals_enabled_$userId", false)
        }
    }

    /**
     * Stores the flag and its change time before the server call, which opens the 10000 ms window
     * in getSignalsEnabled. If the update throws, the local value stays and the error is rethrown.
     */
    suspend fun updateSignalsEnabled(userId: String, enabled: Boolean) {
        settings.putBoolean("signals_enabled_$userId", enabled)
        settings.putLong("last_signals_enabled_update_$userId", currentTimeMillis())
        
        try {
            client.postgrest.from("profiles")
                .update(buildJsonObject { put("signal_alerts_enabled", enabled) }) {
                    filter { eq("id", userId) }
                }
        } catch (e: Exception) {
            println("FMS_DEBUG: updateSignalsEnabled failed: ${e.message}")
            throw e
        }
    }

    /**
     * Inserts a single watch-list row. Errors propagate, and the cached watch list is not updated
     * here; it changes on the next getWatchList.
     */
    suspend fun addToWatchList(userId: String, typeCode: String, symbol: String, note: String) {
        if (userId == "GUEST") return

        client.postgrest.from("watchlist").insert(listOf(
            buildJsonObject {
                put("user_id", userId)
                put("type_code", typeCode)
                put("symbol", symbol)
                put("note", note)
            }
        ))
    }


    /**
     * A watch-list row is identified by user, type code and symbol together. Only the note column
     * is changed.
     */
    suspend fun updateWatchListNote(userId: String, typeCode: String, symbol: String, note: String) {
        if (userId == "GUEST") return
        client.postgrest.from("watchlist").update(
            buildJsonObject {
                put("note", note)
            }
        ) {
            filter {
                eq("user_id", userId)
                eq("type_code", typeCode)
                eq("symbol", symbol)
            }
        }
    }

    /**
     * Deletes on the server only, matching user, type code and symbol. The cached watch list keeps
     * the row until getWatchList replaces it.
     */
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
     * Returns null when there is no database, no stored row, or a read error.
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
     * A null longName in the cache becomes "". Errors give an empty list.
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

    /**
     * An empty holdings list with both cash and security values at 0.0 is not saved, so a summary
     * like that never replaces the stored one.
     */
    fun savePortfolioCache(userId: String, summary: CachedPortfolioSummary, holdings: List<Holding>) {
        if (holdings.isEmpty() && summary.cashValue == 0.0 && summary.securityValue == 0.0) return
        
        try {
            database?.transaction {
                // The summary row is written even when holdings is empty. In that case the
                // previously cached holdings stay in place.
                database.dashboardQueries.insertPortfolioSummary(
                    userId = userId,
                    cashValue = summary.cashValue,
                    securityValue = summary.securityValue,
                    totalGain = summary.totalGain,
                    totalInvested = summary.totalInvested,
                    lastUpdated = currentTimeMillis()
                )
                
                if (holdings.isNotEmpty()) {
                    // Clear old cache for this user before inserting the new holdings
                    database.dashboardQueries.deleteHoldings(userId)
                    
                    // Row ids join symbol, user id and account name. For example, symbol "ABC",
                    // user "u1" and account "Main" give "ABC_u1_Main", so the same symbol in two
                    // accounts gives two rows.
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

    /**
     * Runs two exec_sql queries, one for labels and ranks and one for this year's prices. It keeps
     * the newest row per symbol and sorts by rank and then label. On failure it returns cached
     * rows, or rethrows when the cache is empty.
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
                            listOf(json.decodeFromString<JsonObject>(element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${JsonObject::class.simpleName}: ${e.message}\nData: $codeData")
                    emptyList()
                }
            }

            // A row with no code is filed under "". If several rows share a code, the last one
            // wins, as with associate.
            val labelMap = codeListData.associate { obj ->
                (obj["code"]?.jsonPrimitive?.content ?: "") to (obj["descript"]?.jsonPrimitive?.content ?: "")
            }
            // A rank that is missing or not an integer becomes 999, which places that symbol after
            // every symbol with a lower rank.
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

            // LAG takes the close of the previous row in date order for the same symbol. MAX and
            // MIN span all of that symbol's rows since the first of the current year. Because rows
            // arrive newest first, the first row per symbol holds the latest close and the one
            // before it.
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

            // Worked example: labelMap has "A" mapped to "Alpha" with rank 1, and B has no code
            // row. B keeps "B" as its label and gets rank 999, so it sorts after Alpha. The cache
            // is only replaced when at least one row came back.
            if (result.isNotEmpty()) {
                saveBenchmarksCache(language, result)
            }
            result
        } catch (e: Exception) {
            println("FMS_DEBUG: getBenchmarks failed: ${e.message}")
            val cached = getCachedBenchmarks(language)
            if (cached.isNotEmpty()) return cached
            throw e
        }
    }

    /**
     * Arguments are passed by position in the order saveBenchmarksCache stored them, and the
     * stored Long rank is narrowed back to Int.
     */
    fun getCachedBenchmarks(language: String): List<BenchmarkRow> {
        return try {
            database?.fmsQueries?.getBenchmarks(language)?.executeAsList()?.map {
                BenchmarkRow(it.symbol, it.label, it.edate, it.close, it.lastClose, it.yearHigh, it.yearLow, it.rank.toInt())
            } ?: emptyList()
        } catch (e: Exception) {
            println("FMS_DEBUG: getCachedBenchmarks error: ${e.message}")
            emptyList()
        }
    }


    /**
     * Replaces all benchmarks for the raw language string in one transaction.
     */
    private fun saveBenchmarksCache(language: String, data: List<BenchmarkRow>) {
        try {
            database?.transaction {
                database.fmsQueries.deleteBenchmarks(language)
                data.forEach {
                    database.fmsQueries.insertBenchmark(
                        it.symbol, it.label, it.edate, it.close,
                        it.lastClose, it.yearHigh, it.yearLow, it.rank.toLong(),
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
        // A null symbol drops the symbol filter, so every symbol since sinceDate comes back. Rows
        // are ordered by symbol and then date.
        val query = "SELECT symbol, edate, close FROM fms.fms_fdata WHERE edate >= '${sinceDate.replace("'", "''")}' $symbolFilter ORDER BY symbol, edate"
        return try {
            val data = client.postgrest.rpc("exec_sql", buildJsonObject {
                put("query", query)
            }).data
            val result = parseListResponse<BenchmarkData>(data)
            // History rows are inserted without clearing older rows. On failure the cache is read
            // with the same symbol (possibly null) and sinceDate.
            if (result.isNotEmpty()) {
                saveBenchmarkHistoryCache(result)
            }
            result
        } catch (e: Exception) {
            println("FMS_DEBUG: getBenchmarkHistory failed: ${e.message}")
            getCachedBenchmarkHistory(symbol, sinceDate)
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
        // Only rows with is_active true are returned. Any failure gives an empty list, and nothing
        // is cached.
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
    
    /**
     * Fetches the rows whose key is in the given list. Failures give an empty list.
     */
    suspend fun getAppSettings(keys: List<String>): List<AppSetting> {
        return try {
            client.from("app_settings").select(Columns.ALL) {
                filter { isIn("key", keys) }
            }.decodeList<AppSetting>()
        } catch (e: Exception) {
            println("FMS_DEBUG: getAppSettings failed: ${e.message}")
            emptyList()
        }
    }

    /**
     * Returns the stored row as the server sends it back, or null when no row comes back or the
     * call fails.
     */
    suspend fun submitCryptoPayment(payment: com.brinorel.lifecompanion.data.models.CryptoPayment): com.brinorel.lifecompanion.data.models.CryptoPayment? {
        return try {
            // select() makes the insert return the stored row
            client.from("crypto_payments").insert(payment) {
                select()
            }.decodeSingleOrNull<CryptoPayment>()
        } catch (e: Exception) {
            println("FMS_DEBUG: submitCryptoPayment failed: ${e.message}")
            null
        }
    }
    
    /**
     * The settings copy is read only when the request throws. A missing profiles row or a null
     * column gives null, and a successful fetch does not update settings here.
     */
    suspend fun getPasswordPinHash(userId: String): String? {
        if (userId == "GUEST") return null
        return try {
            val response = client.postgrest["profiles"].select(Columns.list("pw_pin_hash")) {
                filter { eq("id", userId) }
            }
            val result = response.decodeList<JsonObject>().firstOrNull()
            result?.get("pw_pin_hash")?.jsonPrimitive?.contentOrNull
        } catch (e: Exception) {
            println("FMS_DEBUG: getPasswordPinHash failed: ${e.message}")
            // Fallback to local settings if the fetch fails
            settings.getStringOrNull("pw_pin_hash_$userId")
        }
    }

    /**
     * A null hash is sent as JSON null, which clears the column. Settings are updated only after
     * the server update returns. A failure is printed and not rethrown, so both copies keep their
     * old value.
     */
    suspend fun updatePasswordPinHash(userId: String, hash: String?) {
        if (userId == "GUEST") return
        try {
            val updatePayload = buildJsonObject { 
                if (hash != null) put("pw_pin_hash", hash)
                else put("pw_pin_hash", JsonNull)
            }
            client.postgrest["profiles"].update(updatePayload) { filter { eq("id", userId) } }
            savePasswordPinHashToSettings(userId, hash)
        } catch (e: Exception) {
            println("FMS_DEBUG: updatePasswordPinHash failed: ${e.message}")
        }
    }

    /**
     * A null hash removes the key, so getStringOrNull returns null for this user afterwards.
     */
    fun savePasswordPinHashToSettings(userId: String, hash: String?) {
        if (hash != null) settings.putString("pw_pin_hash_$userId", hash)
        else settings.remove("pw_pin_hash_$userId")
    }

    /**
     * Reads only the local cache. syncPasswordEntries is the method that contacts the server.
     */
    suspend fun getPasswordEntries(userId: String): List<PasswordEntry> {
        if (userId == "GUEST") return emptyList()
        return getCachedPasswordEntries(userId)
    }

    /**
     * Entries come back sorted by name. The cache is replaced even when the list is empty, so a
     * successful sync with no rows clears the local entries.
     */
    suspend fun syncPasswordEntries(userId: String): List<PasswordEntry> {
        if (userId == "GUEST") return emptyList()
        return try {
            val response = client.postgrest["user_passwords"].select(Columns.ALL) {
                filter { eq("user_id", userId) }
                order("name", Order.ASCENDING)
            }
            val entries = response.decodeList<PasswordEntry>()
            savePasswordEntriesCache(userId, entries)
            entries
        } catch (e: Exception) {
            println("FMS_DEBUG: syncPasswordEntries failed: ${e.message}")
            getCachedPasswordEntries(userId)
        }
    }

    /**
     * Writes the entry to the cache before building the request. An empty id means a new entry,
     * which is inserted and gets its id from the server. Any other id updates that row. A remote
     * failure is printed and not rethrown, so the local copy stays.
     */
    suspend fun savePasswordEntry(entry: PasswordEntry) {
        // Update the local cache before the remote write
        cachePasswordEntry(entry)

        val jsonData = buildJsonObject {
            put("user_id", entry.userId)
            put("category", entry.category)
            put("name", entry.name)
            put("url", entry.url)
            put("username", entry.username)
            put("encrypted_password", entry.encryptedPassword)
            put("note", entry.note)
        }

        try {
            // A new entry stays cached under its empty id until syncPasswordEntries replaces every
            // cached row for the user.
            if (entry.id.isNotEmpty()) {
                client.postgrest.from("user_passwords").update(jsonData) {
                    filter { eq("id", entry.id) }
                }
            } else {
                client.postgrest.from("user_passwords").insert(jsonData)
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: savePasswordEntry failed: ${e.message}")
        }
    }

    /**
     * Maps each stored row back to a PasswordEntry. Errors are printed and give an empty list.
     */
    private fun getCachedPasswordEntries(userId: String): List<PasswordEntry> {
        return try {
            database?.passwordQueries?.getPasswordEntries(userId)?.executeAsList()?.map {
                PasswordEntry(
                    id = it.id,
                    userId = it.userId,
                    category = it.category,
                    name = it.name,
                    url = it.url,
                    username = it.username,
                    encryptedPassword = it.encryptedPassword,
                    note = it.note,
                    createdAt = it.createdAt,
                    updatedAt = it.updatedAt
                )
            } ?: emptyList()
        } catch (e: Exception) {
            println("FMS_DEBUG: getCachedPasswordEntries error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Deletes every cached entry for the user and then inserts the given list, in one transaction.
     */
    private fun savePasswordEntriesCache(userId: String, entries: List<PasswordEntry>) {
        try {
            database?.transaction {
                database.passwordQueries.deleteAllPasswordEntries(userId)
                entries.forEach { e ->
                    database.passwordQueries.insertPasswordEntry(e.id, e.userId, e.category, e.name, e.url, e.username, e.encryptedPassword, e.note, e.createdAt, e.updatedAt)
                }
            }
        } catch (e: Exception) { println("FMS_DEBUG: savePasswordEntriesCache error: ${e.message}") }
    }

    /**
     * Writes one entry without clearing the others. An error is printed and does not reach
     * savePasswordEntry.
     */
    private fun cachePasswordEntry(entry: PasswordEntry) {
        try {
            database?.passwordQueries?.insertPasswordEntry(
                entry.id, entry.userId, entry.category, entry.name, entry.url, entry.username, entry.encryptedPassword, entry.note, entry.createdAt, entry.updatedAt
            )
        } catch (e: Exception) { println("FMS_DEBUG: cachePasswordEntry error: ${e.message}") }
    }

    /**
     * Guests return at once. The local delete runs first, and any error from it is ignored without
     * logging. The remote delete also requires user_id to match, so only the user's own row is
     * affected. A remote failure is printed only.
     */
    suspend fun deletePasswordEntry(userId: String, entryId: String) {
        if (userId == "GUEST") return

        try {
            // Delete locally first
            database?.passwordQueries?.deletePasswordEntry(entryId)
        } catch (e: Exception) {
            // A local failure does not stop the remote delete
        }

        try {
            // Delete remotely
            client.postgrest.from("user_passwords").delete {
                filter {
                    eq("id", entryId)
                    eq("user_id", userId)
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: deletePasswordEntry failed: ${e.message}")
        }
    }

    /**
     * Same decoding rules as the top-level extension, but it takes the raw text and uses this
     * class's json. It obtains the element serializer with serializer<T>(). refreshData and
     * getBenchmarkHistory call this version.
     */
    private inline fun <reified T> parseListResponse(data: String): List<T> {
        if (data == "null" || data.isEmpty() || data == "[]") return emptyList()
        
        return try {
            val element = json.parseToJsonElement(data)
            when (element) {
                is kotlinx.serialization.json.JsonArray -> {
                    json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(kotlinx.serialization.serializer<T>()), element)
                }
                is kotlinx.serialization.json.JsonObject -> {
                    listOf(json.decodeFromJsonElement(kotlinx.serialization.serializer<T>(), element))
                }
                is kotlinx.serialization.json.JsonPrimitive -> {
                    // The primitive's content may hold an encoded list or a single encoded item
                    try {
                        json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(kotlinx.serialization.serializer<T>()), element.content)
                    } catch (e: Exception) {
                        listOf(json.decodeFromString(kotlinx.serialization.serializer<T>(), element.content))
                    }
                }
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: parseListResponse failed for ${T::class.simpleName}: ${e.message}\nData: $data")
            emptyList()
        }
    }


    /**
     * Verifica um pagamento de cripto via Edge Function.
     */
    suspend fun verifyCryptoPayment(paymentId: String): String? {
        // Returns the function's body text without parsing it. Any failure gives null.
        return try {
            val response: HttpResponse = client.functions.invoke(
                function = "verify-crypto-payment",
                body = buildJsonObject { put("payment_id", paymentId) }
            )
            response.bodyAsText()
        } catch (e: Exception) {
            println("FMS_DEBUG: verifyCryptoPayment failed: ${e.message}")
            null
        }
    }

    /**
     * Obtém o último preço de um símbolo a partir do FMS.
     */
    suspend fun getSymbolLastPrice(symbol: String): Double? {
        try {
            // Consulta à tabela symbolstats do FMS via RPC exec_sql;
            // aspas simples duplicadas para o símbolo ficar como literal SQL
            val query = "SELECT COALESCE(l5, low) as price FROM fms.symbolstats WHERE symbol = '" +
                symbol.replace("'", "''") + "' LIMIT 1"

            // The price is l5 when that column is non-null and low otherwise. LIMIT 1 keeps at
            // most one row.
            val response = client.postgrest.rpc("exec_sql", buildJsonObject {
                put("query", query)
            })

            // Aceita lista, objeto único ou JSON serializado dentro de uma string
            val data = response.data
            val dataList: List<JsonObject> = if (data != "null" && data.isNotEmpty() && data != "[]") {
                try {
                    when (val element = json.parseToJsonElement(data)) {
                        is JsonArray -> json.decodeFromJsonElement(ListSerializer(JsonObject.serializer()), element)
                        is JsonObject -> listOf(json.decodeFromJsonElement(JsonObject.serializer(), element))
                        is JsonPrimitive -> try {
                            json.decodeFromString(ListSerializer(JsonObject.serializer()), element.content)
                        } catch (e: Exception) {
                            listOf(json.decodeFromString(JsonObject.serializer(), element.content))
                        }
                    }
                } catch (e: Exception) {
                    println("FMS_DEBUG: parseListResponse failed for ${JsonObject::class.simpleName}: ${e.message}\nData: $data")
                    emptyList()
                }
            } else {
                emptyList()
            }

            if (dataList.isNotEmpty()) {
                // Only the first row is read. A missing price, a JSON null or text that does not
                // parse as a number gives null, and so do no rows or any failure.
                val priceElement = dataList[0]["price"]
                return priceElement?.jsonPrimitive?.doubleOrNull
            }
        } catch (e: Exception) {
            println("FMS_DEBUG: getSymbolLastPrice failed: ${e.message}")
        }
        return null
    }

}
