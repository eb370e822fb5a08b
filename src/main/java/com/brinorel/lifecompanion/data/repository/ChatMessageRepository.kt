/*
 * Stores chat messages in the local database and maps them to and from the server's chat_messages
 * rows, filling in the hooks that BaseRepository calls during sync. Local rows keep the read flag
 * as 1 or 0 and the time as epoch milliseconds, and every read rebuilds createdAt from those
 * milliseconds. A status column marks rows still to be pushed or to be deleted. After a pull,
 * onServerPullComplete rewrites synced rows whose text or read flag no longer match the server.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.ChatMessage
import com.brinorel.lifecompanion.db.LifeCompanionDatabase

import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import io.github.jan.supabase.postgrest.result.PostgrestResult

import kotlin.time.Instant

class ChatMessageRepository(private val database: LifeCompanionDatabase) : BaseRepository<ChatMessage, SupabaseMessage>("chat_messages") {

    private val queries = database.appDatabaseQueries

    /**
     * Runs lookup and write in one transaction so the existing row cannot change between the check
     * and the update or insert.
     */
    override suspend fun localInsert(item: ChatMessage, syncStatus: String) {
        database.transaction {
            val existing = queries.selectMessageById(item.id).executeAsOneOrNull()
            
            // 1. Prioritize local_path: Don't overwrite if we already have one and incoming is null
            val finalLocalPath = existing?.localPath ?: item.localPath

            // 2. Timestamp from createdAt; falls back to the existing row's timestamp, then the current time
            val finalTimestamp = try { 
                // Parses an ISO-8601 instant with a zone; a blank or malformed createdAt throws
                // and takes the fallback below.
                Instant.parse(item.createdAt).toEpochMilliseconds() 
            } catch (e: Exception) { 
                existing?.timestamp ?: currentTimeMillis() 
            }

            // The image URL goes through the same shrinking as in mapToSupabase, so local and
            // server rows hold the same form.
            val storageKey = ServerConfig.shrinkStorageUrl(item.imageUrl)

            if (existing != null) {
                // This update leaves localPath alone; the path is changed only by the separate
                // call below.
                queries.updateChatMessageFromSync(
                    message = item.message,
                    isRead = if (item.isRead) 1L else 0L,
                    imageUrl = storageKey,
                    syncStatus = syncStatus,
                    timestamp = finalTimestamp,
                    id = item.id
                )
                // If we got a local path from the caller that differs from the stored one, update it
                if (item.localPath != null && item.localPath != existing.localPath) {
                    queries.updateMessageLocalPath(item.localPath, item.id)
                }
            } else {
                // With no existing row, finalLocalPath is simply the incoming path.
                queries.insertChatMessage(
                    id = item.id,
                    senderId = item.senderId,
                    receiverId = item.receiverId,
                    message = item.message,
                    isRead = if (item.isRead) 1L else 0L,
                    imageUrl = storageKey,
                    localPath = finalLocalPath,
                    timestamp = finalTimestamp,
                    syncStatus = syncStatus
                )
            }
        }
    }

    /**
     * createdAt is rebuilt from the stored milliseconds, so it comes back in Instant's own string
     * form rather than the exact text that was inserted.
     */
    override suspend fun localSelectAll(): List<ChatMessage> {
        return queries.selectAllMessages().executeAsList().map { 
            ChatMessage(
                id = it.id,
                senderId = it.senderId,
                receiverId = it.receiverId,
                message = it.message,
                isRead = it.isRead == 1L,
                createdAt = Instant.fromEpochMilliseconds(it.timestamp).toString(),
                imageUrl = it.imageUrl,
                localPath = it.localPath,
                timestamp = it.timestamp,
                syncStatus = it.syncStatus
            )
        }
    }

    override suspend fun localSelectPending(): List<ChatMessage> {
        // Filters in memory after loading every row; rows marked for deletion are left out of the
        // push list.
        return localSelectAll().filter { it.syncStatus != "SYNCED" && it.syncStatus != "PENDING_DELETE" }
    }

    override suspend fun localUpdateSyncStatus(id: String, syncStatus: String, updatedAt: Long) {
        queries.updateChatSyncStatus(syncStatus, id)
    }

    override suspend fun localHardDelete(id: String) {
        queries.deleteChatMessage(id)
    }

    override suspend fun localMarkPendingDelete(id: String, updatedAt: Long) {
        // Soft delete: the row stays in the table with this status until localHardDelete removes
        // it.
        queries.updateChatSyncStatus("PENDING_DELETE", id)
    }

    /**
     * Maps a row exactly as localSelectAll does; returns null when no row has this id.
     */
    override fun localFindById(id: String): ChatMessage? {
        return queries.selectMessageById(id).executeAsOneOrNull()?.let {
            ChatMessage(
                id = it.id,
                senderId = it.senderId,
                receiverId = it.receiverId,
                message = it.message,
                isRead = it.isRead == 1L,
                createdAt = Instant.fromEpochMilliseconds(it.timestamp).toString(),
                imageUrl = it.imageUrl,
                localPath = it.localPath,
                timestamp = it.timestamp,
                syncStatus = it.syncStatus
            )
        }
    }

    override fun mapToSupabase(item: ChatMessage): SupabaseMessage {
        return SupabaseMessage(
            id = item.id,
            senderId = item.senderId,
            receiverId = item.receiverId,
            message = item.message,
            read = item.isRead,
            createdAt = item.createdAt,
            imageUrl = ServerConfig.shrinkStorageUrl(item.imageUrl)
        )
    }

    override fun mapToDomain(item: SupabaseMessage): ChatMessage {
        return item.toModel()
    }

    override suspend fun supabaseUpsert(item: SupabaseMessage): PostgrestResult {
        // select() makes the server return the written row, which decodeSingle then reads.
        return postgrest.upsert(listOf(item)) { select() }
    }

    override fun decodeList(result: PostgrestResult): List<SupabaseMessage> = result.decodeList()
    /**
     * first() throws if the server returned no rows.
     */
    override fun decodeSingle(result: PostgrestResult): SupabaseMessage = result.decodeList<SupabaseMessage>().first()

    override fun applySyncFilter(builder: PostgrestFilterBuilder, userId: String, lastSyncTime: Long) {
        // Only messages where I am involved
        builder.or {
            // Inside or, the two equality filters match a row where the user is either sender or
            // receiver.
            eq("sender_id", userId)
            eq("receiver_id", userId)
        }
        // Rows hold no update time, so every pull fetches all of them: a read flag or an edit set
        // on an older message after the last sync is fetched too.
    }

    override suspend fun onServerPullComplete(serverItems: List<SupabaseMessage>) {
        // The pull keeps a local row whose timestamp equals the server's, so a synced row whose
        // text or read flag differs from the server's takes the server's values here.
        serverItems.map { it.toModel() }.forEach { remote ->
            val local = localFindById(remote.id)
            // A row missing locally or not yet synced is skipped, so local edits still waiting to
            // be pushed are not overwritten; for example, a PENDING row with changed text keeps
            // its local text.
            if (local?.syncStatus == "SYNCED" && (local.message != remote.message || local.isRead != remote.isRead)) {
                // Calls localInsert again, so the server's time and image also replace the local
                // values, while localPath stays as stored.
                localInsert(remote, "SYNCED")
            }
        }
    }
}
