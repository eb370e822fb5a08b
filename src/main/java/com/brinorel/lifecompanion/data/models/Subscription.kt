/*
 * Subscription record decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * properties.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any key may be absent when decoding.
 */
@Serializable
data class Subscription(
    @SerialName("expires_at")       val expiresAt: String? = null,
    @SerialName("paid_expires_at")  val paidExpiresAt: String? = null,
    val status: String = "",
    val plan: String = "",
    @SerialName("payment_id")       val paymentId: String? = null
)
