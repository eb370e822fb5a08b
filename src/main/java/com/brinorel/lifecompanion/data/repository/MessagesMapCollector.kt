/*
 * Maps each emitted list of database chat rows to ChatMessage objects and passes the whole mapped
 * list downstream in a single emit. Sender name and avatar come from a profile lookup through the
 * repository's queries, run once per message, so a list of n messages makes n lookups.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.ChatMessage
import com.brinorel.lifecompanion.db.DbChatMessage
import kotlin.time.Instant
import kotlinx.coroutines.flow.FlowCollector

class MessagesMapCollector(
    private val collector: FlowCollector<List<ChatMessage>>,
    private val repository: ChatRepository,
) : FlowCollector<List<DbChatMessage>> {
    override suspend fun emit(value: List<DbChatMessage>) {
        collector.emit(
            value.map { msg ->
                val senderProfile = repository.queries.selectProfile(msg.senderId).executeAsOneOrNull()
                // isRead is true only when the stored flag equals 1. The image path is prefixed
                // with the sender id only when imageUrl is non-null. For example, sender u1 and
                // file a.jpg give u1/a.jpg before expansion for the chat-images bucket.
                ChatMessage(
                    id = msg.id,
                    senderId = msg.senderId,
                    receiverId = msg.receiverId,
                    message = msg.message,
                    isRead = msg.isRead == 1L,
                    createdAt = Instant.fromEpochMilliseconds(msg.timestamp).toString(),
                    imageUrl = repository.fixUrlForEmulator(
                        ServerConfig.expandStorageUrl(
                            msg.imageUrl?.let { msg.senderId + "/" + it },
                            "chat-images"
                        )
                    ),
                    localPath = msg.localPath,
                    senderName = senderProfile?.nickname,
                    senderAvatar = senderProfile?.avatarUrl,
                    timestamp = msg.timestamp,
                    syncStatus = msg.syncStatus
                )
            }
        )
    }
}
