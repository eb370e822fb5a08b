/*
 * Serializable request body holding only a list of participant strings.
 */
package com.brinorel.lifecompanion.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantUpdateRequest(
    val participants: List<String>
)
