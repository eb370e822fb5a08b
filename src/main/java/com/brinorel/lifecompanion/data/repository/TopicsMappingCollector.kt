package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.db.SelectAllTopics
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps List<SelectAllTopics> to topic models and emits.
 */
internal class TopicsMappingCollector<T>(
    private val downstream: FlowCollector<T>,
    private val repository: DiscussionRepository
) : FlowCollector<List<SelectAllTopics>> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: List<SelectAllTopics>) {
        // The cast is not checked at runtime, so T must be the list type that toTopicModel
        // produces.
        downstream.emit(value.map { with(repository) { it.toTopicModel() } } as T)
    }
}
