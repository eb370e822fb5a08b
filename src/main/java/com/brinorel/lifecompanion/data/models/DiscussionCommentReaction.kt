/*
 * One user's reaction to a discussion comment, mapped to snake_case server columns; createdAt may
 * be absent from the input.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscussionCommentReaction(
    val id: String,
    @SerialName("comment_id") val commentId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("reaction_type") val reactionType: String,
    @SerialName("created_at") val createdAt: String? = null
)
