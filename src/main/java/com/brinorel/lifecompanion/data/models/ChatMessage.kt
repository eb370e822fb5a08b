/*
 * One chat message between a sender and a receiver, serializable for the server and handled by the
 * sync code through Syncable.
 */
package com.brinorel.lifecompanion.data.models

import com.brinorel.lifecompanion.data.repository.Syncable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * timestamp is the message time in epoch milliseconds and doubles as the sync updatedAt.
 */
@Serializable
data class ChatMessage(
    override val id: String,
    @SerialName("sender_id") val senderId: String,
    @SerialName("receiver_id") val receiverId: String,
    val message: String,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("created_at") val createdAt: String,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("local_path") val localPath: String? = null,
    val senderName: String? = null,
    val senderAvatar: String? = null,
    val timestamp: Long = 0L,
    @SerialName("sync_status") override val syncStatus: String = "SYNCED"
) : Syncable {
    /**
     * Any change to timestamp also changes the updatedAt that sync comparisons see.
     */
    override val updatedAt: Long
        get() = timestamp

    /**
     * Always the empty string; senderId and receiverId identify the users.
     */
    override val userId: String
        get() = ""
}
