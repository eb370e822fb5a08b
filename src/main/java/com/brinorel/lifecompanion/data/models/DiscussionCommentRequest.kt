package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The comment columns a client writes; timestamps are left to the server.
 */
@Serializable
data class DiscussionCommentRequest(
    val id: String,
    @SerialName("topic_id") val topicId: String,
    @SerialName("user_id") val userId: String,
    val content: String,
    @SerialName("image_url") val imageUrl: String?
)
