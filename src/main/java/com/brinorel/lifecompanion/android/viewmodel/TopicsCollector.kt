/*
 * Takes each emitted topic list and stores it in DiscussionViewModel's state, newest createdAt
 * first.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.DiscussionTopic
import kotlinx.coroutines.flow.FlowCollector

internal class TopicsCollector(private val viewModel: DiscussionViewModel) : FlowCollector<List<DiscussionTopic>> {
    override suspend fun emit(topics: List<DiscussionTopic>) {
        // Newest createdAt first, as everywhere else in DiscussionViewModel.
        val sortedTopics = topics.sortedByDescending { it.createdAt }
        viewModel._uiState.value = viewModel._uiState.value.copy(topics = sortedTopics)
        // The selection is swapped for the same-id topic from the new list; with no match the old
        // selection stays.
        viewModel._uiState.value.selectedTopic?.let { current ->
            topics.find { it.id == current.id }?.let { updated ->
                viewModel._uiState.value = viewModel._uiState.value.copy(selectedTopic = updated)
            }
        }
    }
}
