/*
 * Takes each comment list emitted for a topic and stores it in the view model's UI state, newest
 * first.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.DiscussionComment
import kotlinx.coroutines.flow.FlowCollector

internal class ObservedCommentsCollector(
    private val viewModel: DiscussionViewModel
) : FlowCollector<List<DiscussionComment>> {
    override suspend fun emit(comments: List<DiscussionComment>) {
        // The list is sorted again on every emission. copy replaces only the comments and keeps
        // the other state fields.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            comments = comments.sortedWith(ObservedCommentsComparator())
        )
    }
}
