/*
 * Request body that changes only a reaction's type, serialized as a single reaction_type field.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReactionUpdateRequest(
    @SerialName("reaction_type") val reactionType: String
)
