package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.PublicHoliday
import com.brinorel.lifecompanion.db.DbHoliday
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HolidayRepository(
    private val database: LifeCompanionDatabase,
    private val httpClient: HttpClient
) {
    /**
     * Native holidays are calculated on every call and need no network. Cached rows for the same
     * year are merged over them.
     */
    fun getHolidays(countryCode: String, year: Int): List<DbHoliday> {
        val nativeHolidays = NativeHolidayEngine.calculateHolidays(countryCode, year)
        
        // Also get any API holidays from cache that might overlap or be unique
        val cachedHolidays = database.holidayQueries.selectHolidaysByCountry(countryCode).executeAsList()
            .filter { it.date.startsWith("$year-") }
        
        // Cached (API) holidays take precedence: native ones falling on a cached date are dropped.
        val cachedDates = cachedHolidays.map { it.date }.toSet()
        val uniqueNative = nativeHolidays.filter { it.date !in cachedDates }
        
        // Drop identical entries (same date and display name), then sort by date.
        return (uniqueNative + cachedHolidays)
            .distinctBy { it.date + (it.localName?.takeIf { name -> name.isNotEmpty() } ?: it.name) }
            .sortedBy { it.date }
    }

    /**
     * Returns the number of holidays cached, 0 when the server answers with a non-success status,
     * and -1 when the request, decoding or database write throws.
     */
    suspend fun fetchAndCacheHolidays(countryCode: String, year: Int): Int {
        return withContext(Dispatchers.Default) {
            try {
                // Public holidays endpoint (Nager.Date API form) at the configured holiday service
                val response = httpClient.get("${ServerConfig.HOLIDAY_API_URL}/api/v3/PublicHolidays/$year/$countryCode")
                if (response.status.isSuccess()) {
                    val apiHolidays = response.body<List<PublicHoliday>>()
                    
                    // Cache them in SQLDelight
                    database.holidayQueries.transaction {
                        // The delete and the inserts run in one transaction, so a failure partway
                        // rolls back and keeps the previously cached rows for that country and
                        // year. The LIKE pattern limits the delete to dates starting with the
                        // requested year.
                        database.holidayQueries.deleteHolidaysByCountryAndYear(countryCode, "$year-%")
                        apiHolidays.forEach { holiday ->
                            database.holidayQueries.insertHoliday(
                                id = "${holiday.countryCode}_${holiday.date}_${holiday.name}",
                                name = holiday.name,
                                localName = holiday.localName,
                                date = holiday.date,
                                countryCode = holiday.countryCode,
                                holidayType = "Public"
                            )
                        }
                    }
                    apiHolidays.size
                } else {
                    0
                }
            } catch (e: Exception) {
                -1
            }
        }
    }

    fun getAllHolidays(): List<DbHoliday> {
        return database.holidayQueries.selectAllHolidays().executeAsList()
    }

    fun preloadHolidays(currentYear: Int): Boolean {
        // Nothing is preloaded; always reports success.
        return true
    }
}
