/*
 * Streams a topic's comments into the UI state, or clears the comments when no topic id is given.
 */
package com.brinorel.lifecompanion.android.viewmodel

internal suspend fun observeCommentsForTopic(viewModel: DiscussionViewModel, topicId: String?) {
    if (topicId != null) {
        // collect keeps this call suspended for as long as the comments flow keeps emitting.
        viewModel.repository.getCommentsFlow(topicId).collect(ObservedCommentsCollector(viewModel))
    } else {
        viewModel._uiState.value = viewModel._uiState.value.copy(comments = emptyList())
    }
}
