package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

/**
 * One entry of the Nager.Date PublicHolidays list; date is YYYY-MM-DD.
 */
@Serializable
data class PublicHoliday(
    val date: String,
    val localName: String,
    val name: String,
    val countryCode: String
)
