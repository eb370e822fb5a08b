package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

// ─── Symbol Stats ──────────────────────────────────────

@Serializable
data class SymbolStats(
    val symbol: String,
    val close: Double? = null,
    val volume: Double? = null,
    val marketcap: Double? = null,
    val performance7day: Double? = null,
    val performance21day: Double? = null,
    val performanceytd: Double? = null,
)
