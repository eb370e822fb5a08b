/*
 * Serializable account record; fields absent from decoded input fall back to empty id, "USD" and
 * zero balance.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val id: String = "",
    val currency: String = "USD",
    val balance: Double = 0.0
)
