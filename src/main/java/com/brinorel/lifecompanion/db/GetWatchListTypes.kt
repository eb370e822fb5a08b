/*
 * Holds a code with its descript text, without the language column that DbWatchListType carries.
 */
package com.brinorel.lifecompanion.db

data class GetWatchListTypes(
    val code: String,
    val descript: String
)
