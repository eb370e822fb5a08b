/*
 * Pairs a type code and language with its descript text as one row.
 */
package com.brinorel.lifecompanion.db

data class DbWatchListType(
    val code: String,
    val language: String,
    val descript: String
)
