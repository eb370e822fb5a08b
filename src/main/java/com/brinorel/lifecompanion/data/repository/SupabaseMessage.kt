/*
 * Turns a serialized message row with snake_case keys into the app's ChatMessage, converting
 * createdAt to epoch milliseconds and marking the message as synced.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.ChatMessage
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When is_read or image_url is missing from the input, it becomes false or null, and every other
 * field must be present.
 */
@Serializable
data class SupabaseMessage(
    val id: String,
    @SerialName("sender_id") val senderId: String,
    @SerialName("receiver_id") val receiverId: String,
    val message: String,
    @SerialName("is_read") val read: Boolean = false,
    @SerialName("created_at") val createdAt: String,
    @SerialName("image_url") val imageUrl: String? = null
) {
    fun toModel(): ChatMessage {
        return ChatMessage(
            id = id,
            senderId = senderId,
            receiverId = receiverId,
            message = message,
            isRead = read,
            createdAt = createdAt,
            imageUrl = ServerConfig.shrinkStorageUrl(imageUrl),
            timestamp = try {
                // If createdAt is not valid ISO-8601, timestamp falls back to 0L instead of
                // throwing, and the raw string still goes into createdAt.
                Instant.parse(createdAt).toEpochMilliseconds()
            } catch (e: Exception) {
                0L
            },
            syncStatus = "SYNCED"
        )
    }
}
