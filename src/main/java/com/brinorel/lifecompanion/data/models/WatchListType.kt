/*
 * Pairs a watch-list type code with its description for serialization.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

@Serializable
data class WatchListType(val code: String, val descript: String)
