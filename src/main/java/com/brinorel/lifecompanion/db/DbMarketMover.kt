/*
 * Holds one market mover row, with price, chg and pct stored as Double values.
 */
package com.brinorel.lifecompanion.db

data class DbMarketMover(
    val market: String,
    val rk: Long,
    val type: String,
    val symbol: String,
    val name: String,
    val price: Double,
    val chg: Double,
    val pct: Double
)
