package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

/**
 * Row of fms.countries as exec_sql returns it; the property names are the column names.
 */
@Serializable
data class Country(
    val code: String,
    val category_code: String? = null,
    val name: String,
    val language: String,
    val description: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val population: Double = 0.0,
    val area: Double? = null,
    val continent: String? = null,
    val geojson: String? = null,
    val created_at: String? = null,
    val modified_at: String? = null
)
