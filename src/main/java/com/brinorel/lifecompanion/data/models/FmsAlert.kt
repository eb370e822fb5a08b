package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Alert-record. Sommige velden hebben een afwijkende naam in de JSON (zie @SerialName).
 */
@Serializable
data class FmsAlert(
    val id: Int = 0,
    @SerialName("user_id") val userId: String,
    @SerialName("alerttypeid") val alertTypeId: Int,
    val comparator: Int? = null,
    @SerialName("uservalue") val userValue: Double? = null,
    val parameter1: String? = null,
    val parameter2: String? = null,
    val enabled: Boolean = true,
    val symbol: String,
    val created: String? = null,
    val updated: String? = null,
    val note: String? = null,
    val direction: Int? = null
)
