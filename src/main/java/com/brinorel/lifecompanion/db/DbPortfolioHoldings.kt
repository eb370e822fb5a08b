/*
 * Immutable value holder for one portfolio holding row; equality, hashCode and copy come from the
 * data class.
 */
package com.brinorel.lifecompanion.db

/**
 * Only close and pct may be null.
 */
data class DbPortfolioHoldings(
    val id: String,
    val userId: String,
    val symbol: String,
    val quantity: Double,
    val bookPrice: Double,
    val price: Double,
    val close: Double?,
    val gain: Double,
    val pct: Double?,
    val settleDate: String,
    val accountName: String,
    val type: String,
    val assetType: String,
    val longName: String,
)
