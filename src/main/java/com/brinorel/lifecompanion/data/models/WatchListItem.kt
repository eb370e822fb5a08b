/*
 * Describes one watch-list entry that kotlinx.serialization reads and writes, mapping the
 * snake_case keys onto the Kotlin properties.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only typeCode and symbol lack defaults, so decoding fails if either key is absent.
 */
@Serializable
data class WatchListItem(
    @SerialName("user_id") val userId: String = "",
    @SerialName("type_code") val typeCode: String,
    val symbol: String,
    val note: String = "",
    @SerialName("type_description") val typeDescription: String? = null,
    val name: String? = null,
    val shortname: String? = null,
    val exchange: String? = null,
)
