/*
 * Turns a flow of comment rows into a flow of comment models, handing the per-batch conversion to
 * CommentsMappingCollector.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.DiscussionComment
import com.brinorel.lifecompanion.db.SelectCommentsForTopic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps Flow<List<SelectCommentsForTopic>> to Flow<List<DiscussionComment>>.
 */
internal class CommentsMappingFlow(
    private val upstream: Flow<List<SelectCommentsForTopic>>,
    private val repository: DiscussionRepository
) : Flow<List<DiscussionComment>> {
    override suspend fun collect(collector: FlowCollector<List<DiscussionComment>>) {
        // Each collect call collects upstream again through a new wrapper around the caller's
        // collector, so every upstream batch reaches it converted.
        upstream.collect(CommentsMappingCollector(collector, repository))
    }
}
