/*
 * Cryptocurrency entry decoded from JSON, reading wallet and contract addresses from snake_case
 * keys.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only contractAddress may be absent; a missing value for any other field fails decoding.
 */
@Serializable
data class SupportedCrypto(
    val id: String,
    val symbol: String,
    val name: String,
    val blockchain: String,
    @SerialName("wallet_address")    val walletAddress: String,
    @SerialName("contract_address")  val contractAddress: String? = null
)
