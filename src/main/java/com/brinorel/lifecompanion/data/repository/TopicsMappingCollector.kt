/*
 * Lets a collector of topic models receive database topic rows by converting each emitted batch in
 * order.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.DiscussionTopic
import com.brinorel.lifecompanion.db.SelectAllTopics
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps List<SelectAllTopics> to topic models and emits.
 */
internal class TopicsMappingCollector(
    private val downstream: FlowCollector<List<DiscussionTopic>>,
    private val repository: DiscussionRepository
) : FlowCollector<List<SelectAllTopics>> {
    override suspend fun emit(value: List<SelectAllTopics>) {
        // toTopicModel is a member extension of DiscussionRepository, reached through
        // with(repository). Each upstream batch gives exactly one downstream emission.
        downstream.emit(value.map { with(repository) { it.toTopicModel() } })
    }
}
