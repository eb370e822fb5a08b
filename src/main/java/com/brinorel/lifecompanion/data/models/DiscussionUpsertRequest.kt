package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The topic columns a client writes; timestamps are left to the server.
 */
@Serializable
data class DiscussionUpsertRequest(
    val id: String,
    @SerialName("user_id") val userId: String,
    val title: String,
    val content: String?,
    @SerialName("image_url") val imageUrl: String?,
    @SerialName("is_public") val isPublic: Boolean,
    val participants: List<String>
)
