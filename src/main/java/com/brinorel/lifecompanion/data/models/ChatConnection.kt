/*
 * Chat connection between a requester and a recipient, kept for local sync, with updatedAt in
 * epoch milliseconds.
 */
package com.brinorel.lifecompanion.data.models

import com.brinorel.lifecompanion.data.repository.Syncable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * status is one of pending, accepted, rejected or blocked.
 */
@Serializable
data class ChatConnection(
    override val id: String,
    @SerialName("requester_id") val requesterId: String,
    @SerialName("recipient_id") val recipientId: String,
    val status: String = "pending",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") override val updatedAt: Long = 0L,
    @SerialName("sync_status") override val syncStatus: String = "SYNCED"
) : Syncable {
    /**
     * Always the empty string; requesterId and recipientId name the two users instead.
     */
    override val userId: String
        get() = ""
}
