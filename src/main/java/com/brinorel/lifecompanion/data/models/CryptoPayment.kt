/*
 * Holds one cryptocurrency payment record for kotlinx serialization, mapping camelCase properties
 * to snake_case keys via SerialName.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, status and createdAt have defaults: id and createdAt may stay null, status starts as
 * "pending", and every other field must be supplied.
 */
@Serializable
data class CryptoPayment(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    @SerialName("crypto_id") val cryptoId: String,
    @SerialName("transaction_hash") val transactionHash: String,
    @SerialName("amount_crypto") val amountCrypto: Double,
    @SerialName("amount_usd") val amountUsd: Double,
    @SerialName("wallet_address") val walletAddress: String,
    val status: String = "pending",
    val plan: String,
    @SerialName("created_at") val createdAt: String? = null
)
