package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.DiscussionTopic

internal suspend fun DiscussionViewModel.removeParticipant(topic: DiscussionTopic, userId: String, topicId: String) {
    try {
        val newParticipants = topic.participants - userId
        repository.updateParticipants(topicId, newParticipants)
    } catch (_: Exception) {
        // If the update fails, state is not refreshed. A refresh failure is ignored.
        return
    }
    try {
        refreshTopicInState(topicId)
    } catch (_: Exception) {
    }
}
