/*
 * Holds one code entry decoded from JSON, where category, code and descript must be present and
 * the other fields fall back to defaults.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

@Serializable
data class FmsCode(
    val tname: String = "",
    val category: String,
    val code: String,
    val descript: String,
    val parent: String? = null,
)
