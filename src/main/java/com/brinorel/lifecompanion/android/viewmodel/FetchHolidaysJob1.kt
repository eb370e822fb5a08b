package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.utils.SupabaseConfig

/**
 * Fetches and caches holidays for the given country for the current year.
 */
private suspend fun fetchHolidaysJob1(countryCode: String, currentYear: Int): Int {
    // Passes currentYear unchanged and returns the repository's Int result as is.
    return SupabaseConfig.holidayRepository.fetchAndCacheHolidays(countryCode, currentYear)
}
