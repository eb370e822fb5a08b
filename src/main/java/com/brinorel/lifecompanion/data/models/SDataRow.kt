package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

/**
 * One close price of fms_sdata; tdate is a YYYY-MM-DD date.
 */
@Serializable
data class SDataRow(
    val symbol: String,
    val tdate: String,
    val close: Double? = null
)
