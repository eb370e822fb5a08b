package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.DiscussionTopic
import com.brinorel.lifecompanion.db.SelectAllTopics
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold wrapper: each collect starts a new collection of upstream, so nothing is shared between
 * collectors.
 */
class DiscussionTopicsFlow(
    private val upstream: Flow<List<SelectAllTopics>>,
    private val repository: DiscussionRepository
) : Flow<List<DiscussionTopic>> {
    override suspend fun collect(collector: FlowCollector<List<DiscussionTopic>>) {
        // Every list from upstream reaches the caller only through TopicsMappingCollector, which also
        // gets the repository.
        upstream.collect(TopicsMappingCollector(collector, repository))
    }
}
