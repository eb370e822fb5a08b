/*
 * Adapts a flow of database chat rows into a flow of ChatMessage lists: each collect call collects
 * the upstream through a new MessagesMapCollector.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.ChatMessage
import com.brinorel.lifecompanion.db.DbChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MessagesFlow(
    private val upstream: Flow<List<DbChatMessage>>,
    private val repository: ChatRepository,
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        upstream.collect(MessagesMapCollector(collector, repository))
    }
}
