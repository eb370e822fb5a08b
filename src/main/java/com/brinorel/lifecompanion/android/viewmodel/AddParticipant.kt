package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.DiscussionTopic

/**
 * Adds a participant to a topic.
 *
 * Updates the remote repository and refreshes the UI state.
 *
 * @param topic The current topic (needed for participants list)
 * @param userId The ID of the user to add as participant
 * @param topicId The ID of the topic to update
 */
internal suspend fun DiscussionViewModel.addParticipant(
    topic: DiscussionTopic,
    userId: String,
    topicId: String
) {
    // A failed participant update returns early and skips the refresh.
    try {
        val updatedParticipants = topic.participants + userId
        repository.updateParticipants(topicId, updatedParticipants)
    } catch (e: Exception) {
        return
    }
    // The refresh only runs after a successful update, and its failure is ignored.
    try {
        refreshTopicInState(topicId)
    } catch (e: Exception) {
    }
}
