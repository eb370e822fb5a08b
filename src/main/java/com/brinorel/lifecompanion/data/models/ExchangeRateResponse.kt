/*
 * Serializable exchange-rate payload with nested rate maps; every field has an empty default, so
 * missing JSON keys still decode.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRateResponse(
    val rates: Map<String, Map<String, Double>> = emptyMap(),
    @kotlinx.serialization.SerialName("last_updated") val lastUpdated: String = "",
    val source: String = ""
)
