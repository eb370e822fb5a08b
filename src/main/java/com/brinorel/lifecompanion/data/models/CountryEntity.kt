package com.brinorel.lifecompanion.data.models

/**
 * Local row of the CountryEntity table (FmsQueries.getCountries), one per code and language.
 */
data class CountryEntity(
    val code: String,
    val categoryCode: String?,
    val name: String,
    val language: String,
    val description: String?,
    val latitude: Double?,
    val longitude: Double?,
    val population: Long?,
    val area: Double?,
    val continent: String?,
    val geojson: String?,
    val createdAt: String?,
    val modifiedAt: String?,
)
