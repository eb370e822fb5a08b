/*
 * Holds one market entry whose value, change and trend are all kept as text.
 */
package com.brinorel.lifecompanion.db

data class DbMarketData(
    val name: String,
    val marketValue: String,
    val changeText: String,
    val trend: String
)
