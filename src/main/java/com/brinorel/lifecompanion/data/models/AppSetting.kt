/*
 * Serializable string key/value pair; both fields lack defaults, so decoding requires each one.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AppSetting(
    val key: String,
    val value: String
)
