/*
 * Holds exchange rates as one string with update time and source.
 */
package com.brinorel.lifecompanion.db

data class DbExchangeRates(
    val id: String,
    val ratesJson: String,
    val lastUpdated: String,
    val source: String
)
