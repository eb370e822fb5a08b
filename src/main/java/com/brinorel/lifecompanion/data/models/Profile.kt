/*
 * Describes a user profile decoded by kotlinx.serialization: snake_case JSON keys map to these
 * properties, and missing keys take the defaults shown.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: String,
    @SerialName("full_name") val fullName: String? = null,
    val email: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val nickname: String? = null,
    val language: String? = "en",
    @SerialName("default_currency") val defaultCurrency: String? = "USD",
    @SerialName("holiday_countries") val holidayCountries: List<String>? = emptyList(),
    @SerialName("calendar_view") val calendarView: String? = "month",
) {
    val displayName: String get() =
        nickname?.takeIf { it.isNotBlank() } ?: fullName ?: email ?: "Unknown"
}
