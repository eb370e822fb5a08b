/*
 * Serializable feature-usage check; allowed and usage are required, while limit, remaining and
 * reason decode as null when absent.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

@Serializable
data class FeatureUsageStatus(
    val allowed: Boolean,
    val limit: Int? = null,
    val usage: Int,
    val remaining: Int? = null,
    val reason: String? = null
)
