/*
 * Serializable payload pairing a topic, a user and a reaction type as plain strings.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName sets the JSON key, so topicId is written as topic_id.
 */
@Serializable
data class TopicReactionInsertRequest(
    @SerialName("topic_id") val topicId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("reaction_type") val reactionType: String,
)
