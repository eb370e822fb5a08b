package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.utils.SupabaseConfig

import java.util.Calendar

/**
 * Pre-loads holidays for default countries (Canada, China, US) to ensure they're available immediately.
 */
private suspend fun preloadDefaultHolidays() {
    // Any failure, even midway through the loop, skips the remaining countries and the settings
    // notification.
    try {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        SupabaseConfig.holidayRepository.preloadHolidays(currentYear)

        // Also fetch from server for the default countries
        val defaultCountries = listOf("CA", "CN", "US")
        // An empty holidayCountryCodes fetches all three defaults; otherwise only defaults in that
        // set are fetched.
        for (countryCode in defaultCountries) {
            // Skip if user has explicitly set holiday countries that don't include this default
            if (countryCode !in SupabaseConfig.holidayCountryCodes &&
                SupabaseConfig.holidayCountryCodes.isNotEmpty()) {
                continue
            }
            SupabaseConfig.holidayRepository.fetchAndCacheHolidays(countryCode, currentYear)
        }

        // Sent once, after all fetches, not per country.
        SupabaseConfig.notifySettingsChanged()
    } catch (_: Exception) {
        // Ignore errors
    }
}
