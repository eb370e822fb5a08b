/*
 * One user's reaction to a discussion topic; DiscussionTopic.reactions holds a list of these, and
 * createdAt may be absent.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscussionReaction(
    val id: String,
    @SerialName("topic_id") val topicId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("reaction_type") val reactionType: String,
    @SerialName("created_at") val createdAt: String? = null
)
