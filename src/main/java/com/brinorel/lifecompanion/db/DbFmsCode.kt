/*
 * Holds one code with its category, language, description and nullable parent.
 */
package com.brinorel.lifecompanion.db

data class DbFmsCode(
    val tname: String,
    val category: String,
    val code: String,
    val language: String,
    val descript: String,
    val parent: String?
)
