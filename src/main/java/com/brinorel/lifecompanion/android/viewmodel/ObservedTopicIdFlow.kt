/*
 * Turns a stream of UI states into the selected topic's id, with null while no topic is selected.
 */
package com.brinorel.lifecompanion.android.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObservedTopicIdFlow(
    private val source: Flow<DiscussionUiState>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each state emits an id, so an unchanged selection emits the same id again.
        source.collect { state ->
            collector.emit(state.selectedTopic?.id)
        }
    }
}
