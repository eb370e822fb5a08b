/*
 * Holds one holiday record; localName and type may be null, and date is kept as a String.
 */
package com.brinorel.lifecompanion.db

data class DbHoliday(
    val id: String,
    val name: String,
    val localName: String?,
    val date: String,
    val countryCode: String,
    val type: String?
)
