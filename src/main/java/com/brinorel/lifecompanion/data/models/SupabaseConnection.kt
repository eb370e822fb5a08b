/*
 * Server form of a chat connection; toModel turns its ISO-8601 updated_at into epoch milliseconds
 * for the local ChatConnection.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Row of chat_connections as the server sends it; timestamps are ISO-8601 strings.
 */
@Serializable
data class SupabaseConnection(
    val id: String,
    @SerialName("requester_id") val requesterId: String,
    @SerialName("recipient_id") val recipientId: String,
    val status: String = "pending",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
) {
    /**
     * An unparseable updated_at becomes 0. Rows built here are marked SYNCED.
     */
    fun toModel(): ChatConnection = ChatConnection(
        id, requesterId, recipientId, status, createdAt ?: "",
        updatedAt?.let {
            try {
                // Instant.parse needs a full ISO-8601 instant with an offset or Z; any other text
                // throws and ends up in the catch.
                kotlin.time.Instant.parse(it).toEpochMilliseconds()
            } catch (e: Exception) {
                // A null updated_at and an unparseable one both yield 0, so the row looks older
                // than any dated change.
                0L
            }
        } ?: 0L,
        "SYNCED"
    )
}
