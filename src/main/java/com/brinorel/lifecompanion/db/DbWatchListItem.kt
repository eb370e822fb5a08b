/*
 * One watch-list row for a user and type code, with nullable descriptive columns.
 */
package com.brinorel.lifecompanion.db

data class DbWatchListItem(
    val userId: String,
    val typeCode: String,
    val symbol: String,
    val note: String,
    val typeDescription: String?,
    val name: String?,
    val shortname: String?,
    val exchange: String?
)
