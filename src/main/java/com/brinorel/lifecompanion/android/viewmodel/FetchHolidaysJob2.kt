package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.utils.SupabaseConfig

/**
 * Fetches and caches holidays for the given country for next year.
 */
private suspend fun fetchHolidaysJob2(countryCode: String, currentYear: Int): Int {
    // Caller passes the current year; the +1 is applied here, so don't pre-increment.
    return SupabaseConfig.holidayRepository.fetchAndCacheHolidays(countryCode, currentYear + 1)
}
