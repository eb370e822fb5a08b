/*
 * Lets a collector of comment models receive database comment rows by converting each batch before
 * passing it on.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.DiscussionComment
import com.brinorel.lifecompanion.db.SelectCommentsForTopic
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps List<SelectCommentsForTopic> to List<DiscussionComment> and emits.
 */
internal class CommentsMappingCollector(
    private val downstream: FlowCollector<List<DiscussionComment>>,
    private val repository: DiscussionRepository
) : FlowCollector<List<SelectCommentsForTopic>> {
    override suspend fun emit(value: List<SelectCommentsForTopic>) {
        // toCommentModel is a member extension of DiscussionRepository, so with(repository) brings
        // it into scope. Order is kept, and an empty batch is still forwarded as an empty list.
        downstream.emit(value.map { with(repository) { it.toCommentModel() } })
    }
}
