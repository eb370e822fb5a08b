/*
 * Holds one market entry as strings; missing fields decode to defaults, trend "up".
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MarketData(
    val name: String = "",
    val value: String = "",
    val change: String = "",
    val trend: String = "up",
)
