/*
 * Keeps chat messages and connections in a local SQLDelight database and, when user sync is on and
 * the user is authenticated, mirrors writes to Supabase tables and storage. All message and
 * connection reads come only from the local database, either once or as Flows that re-emit when
 * the queried tables change. Message sends and edits write locally first as PENDING_UPDATE, then
 * write remotely, then mark the row SYNCED. Deletes go remote first, then local. Profiles are read
 * locally first, with a remote fetch that is cached on success. Uploaded images are stored under a
 * sender-id folder but only the file name is returned, and reads rebuild the path by prefixing the
 * sender id.
 */
package com.brinorel.lifecompanion.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.ChatMessage
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.db.AppDatabaseQueries
import com.brinorel.lifecompanion.db.DbChatConnection
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.utils.LocalImageManager
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.storage.storage
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

class ChatRepository(private val database: LifeCompanionDatabase) {
    /**
     * Taken once when the repository is built; every remote call in this class goes through this
     * client.
     */
    private val client: SupabaseClient = SupabaseConfig.client
    
    /**
     * Internal rather than private, so code in the same module can run queries against the same
     * database.
     */
    internal val queries: AppDatabaseQueries = database.appDatabaseQueries

    // --- Connections & Users ---
    
    suspend fun getProfile(userId: String): Profile? {
        // 1. Try local first
        val localProfile = queries.selectProfile(userId).executeAsOneOrNull()?.let { db ->
            Profile(
                id = db.id,
                fullName = db.fullName,
                email = db.email,
                avatarUrl = db.avatarUrl,
                nickname = db.nickname,
                language = db.language,
                defaultCurrency = db.defaultCurrency,
                holidayCountries = db.holidayCountries.split(",").filter { it.isNotBlank() }
            )
        }
        // A cached row is returned without any remote check. Holiday countries are stored
        // comma-joined and split back with blanks dropped, so "US,,DE" gives [US, DE] and an empty
        // string gives an empty list.
        if (localProfile != null) return localProfile

        // 2. Pull from Supabase if sync enabled
        if (SupabaseConfig.isSyncUserEnabled && SupabaseConfig.isAuthenticated) {
            return try {
                val response = client.postgrest.from("profiles")
                    .select(Columns.ALL) { filter { eq("id", userId) } }
                // first() throws on an empty result, and the catch below turns that into null, so
                // an unknown id caches nothing.
                val remoteProfile = response.decodeList<Profile>().first()
                
                // Cache locally for next time
                queries.insertProfile(
                    remoteProfile.id,
                    remoteProfile.fullName,
                    remoteProfile.nickname,
                    remoteProfile.email,
                    remoteProfile.avatarUrl,
                    remoteProfile.language ?: "en",
                    remoteProfile.defaultCurrency ?: "USD",
                    remoteProfile.holidayCountries?.joinToString(",") ?: ""
                )
                // The decoded profile is returned as is, so a null language comes back null now
                // but as "en" on the next call, which reads the cached row.
                remoteProfile
            } catch (e: Exception) { null }
        }
        
        // Reached when sync is off or the user is not authenticated and there was no local row.
        return null
    }

    suspend fun searchUsers(query: String, currentUserId: String): List<Profile> {
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return emptyList()
        // Exact email match on the trimmed query, excluding the caller; there is no try here, so
        // network or decode errors reach the caller.
        return client.postgrest.from("profiles")
            .select(Columns.ALL) {
                filter {
                    neq("id", currentUserId)
                    eq("email", query.trim())
                }
            }.decodeList()
    }

    suspend fun sendInvite(requesterId: String, recipientId: String) {
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return
        // Only the two ids are sent; this touches only the remote table, not the local
        // connections.
        client.postgrest.from("chat_connections").insert(
            mapOf("requester_id" to requesterId, "recipient_id" to recipientId)
        )
    }

    suspend fun updateConnectionStatus(connectionId: String, status: String) {
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return
        // The status string is written as given, with no check against a set of allowed values.
        client.postgrest.from("chat_connections").update(
            mapOf("status" to status)
        ) {
            filter { eq("id", connectionId) }
        }
    }

    suspend fun deleteConnection(connectionId: String) {
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return
        // Removes only the remote row; the local connections table is not changed here.
        client.postgrest.from("chat_connections").delete {
            filter { eq("id", connectionId) }
        }
    }

    // Points loopback hosts at the configured emulator host (ServerConfig.EMULATOR_HOST)
    internal fun fixUrlForEmulator(url: String?): String? {
        if (url == null) return null
        return url.replace("localhost", ServerConfig.EMULATOR_HOST)
                  .replace("127.0.0.1", ServerConfig.EMULATOR_HOST)
    }

    // --- Messages ---


    suspend fun getMessages(userId: String, otherUserId: String): List<ChatMessage> {
        // Reads from the local database only
        return getMessagesFromLocal(userId, otherUserId)
    }

    /**
     * Re-runs selectMessagesBetween on each change to its tables and maps rows on
     * Dispatchers.Default. A stored image name such as "cat_x.jpg" from sender "u1" becomes
     * "u1/cat_x.jpg" before it is expanded for the "chat-images" bucket.
     */
    fun getMessagesFlow(userId: String, otherUserId: String): kotlinx.coroutines.flow.Flow<List<ChatMessage>> {
        return queries.selectMessagesBetween(userId, otherUserId)
            .asFlow()
            .mapToList(kotlinx.coroutines.Dispatchers.Default)
            .map { list ->
                list.map { db ->
                    ChatMessage(
                        id = db.id,
                        senderId = db.senderId,
                        receiverId = db.receiverId,
                        message = db.message,
                        isRead = db.isRead == 1L,
                        createdAt = kotlin.time.Instant.fromEpochMilliseconds(db.timestamp).toString(),
                        imageUrl = fixUrlForEmulator(ServerConfig.expandStorageUrl(db.imageUrl?.let { "${db.senderId}/$it" }, "chat-images")),
                        localPath = db.localPath,
                        timestamp = db.timestamp,
                        syncStatus = db.syncStatus
                    )
                }
            }
    }

    /**
     * Emits raw database rows with no mapping, re-queried whenever the connections data changes.
     */
    fun getConnectionsFlow(userId: String): kotlinx.coroutines.flow.Flow<List<com.brinorel.lifecompanion.db.DbChatConnection>> {
        return queries.selectAllConnectionsForUser(userId)
            .asFlow()
            .mapToList(kotlinx.coroutines.Dispatchers.Default)
    }

    fun getMessagesFromLocal(userId: String, otherUserId: String): List<ChatMessage> {
        // A synchronous one-shot read on the caller's thread, using the same row mapping as
        // getMessagesFlow.
        return queries.selectMessagesBetween(userId, otherUserId).executeAsList().map { db ->
            ChatMessage(
                id = db.id,
                senderId = db.senderId,
                receiverId = db.receiverId,
                message = db.message,
                isRead = db.isRead == 1L,
                createdAt = kotlin.time.Instant.fromEpochMilliseconds(db.timestamp).toString(),
                // Expand the stored key to a full reachable URL
                imageUrl = fixUrlForEmulator(ServerConfig.expandStorageUrl(db.imageUrl?.let { "${db.senderId}/$it" }, "chat-images")),
                localPath = db.localPath,
                timestamp = db.timestamp,
                syncStatus = db.syncStatus
            )
        }
    }

    fun getLastMessage(userId: String, otherUserId: String): ChatMessage? {
        // createdAt is the ISO-8601 text of the epoch-millis timestamp, so 0 becomes
        // "1970-01-01T00:00:00Z".
        return queries.selectLastMessageBetween(userId, otherUserId).executeAsOneOrNull()?.let { db ->
            ChatMessage(
                id = db.id,
                senderId = db.senderId,
                receiverId = db.receiverId,
                message = db.message,
                isRead = db.isRead == 1L,
                createdAt = kotlin.time.Instant.fromEpochMilliseconds(db.timestamp).toString(),
                // Raw image path as stored in the local DB
                imageUrl = db.imageUrl,
                localPath = db.localPath,
                timestamp = db.timestamp,
                syncStatus = db.syncStatus
            )
        }
    }

    suspend fun sendMessage(
        senderId: String,
        receiverId: String,
        message: String,
        imageUrl: String? = null,
        localPath: String? = null
    ) {
        // The id is made here and sent to the server, so the local and remote rows share it and
        // updateChatSyncStatus can find the local row.
        val id = randomUUID()
        val now = currentTimeMillis()
        val storageKey = ServerConfig.shrinkStorageUrl(imageUrl)
        // Read once, so the local status and the remote write below use the same decision even if
        // the config changes mid-call.
        val isSyncEnabled = SupabaseConfig.isSyncUserEnabled && SupabaseConfig.isAuthenticated

        try {
            // The local insert comes first so the message shows up in flows at once. If the remote
            // insert throws, the row stays PENDING_UPDATE.
            queries.insertChatMessage(
                id = id,
                senderId = senderId,
                receiverId = receiverId,
                message = message,
                isRead = 0L,
                imageUrl = storageKey,
                localPath = localPath,
                timestamp = now,
                syncStatus = if (isSyncEnabled) "PENDING_UPDATE" else "SYNCED"
            )
            // Sync to Supabase immediately if authorized
            if (isSyncEnabled) {
                // Timestamp, read flag and local path are not sent; only the id, the participants,
                // the text and the image key go to the server.
                val data = mapOf(
                    "id" to id,
                    "sender_id" to senderId,
                    "receiver_id" to receiverId,
                    "message" to message,
                    "image_url" to storageKey
                )
                client.postgrest.from("chat_messages").insert(data)
                queries.updateChatSyncStatus("SYNCED", id)
            }
        } catch (e: Exception) {
            // Every failure, local or remote, ends here; the caller gets no error and cannot tell
            // whether the message was stored.
            println("DEBUG_CHAT: Send failed: ${e.message}")
        }
    }



    suspend fun editMessage(messageId: String, newText: String) {
        val isSyncEnabled = SupabaseConfig.isSyncUserEnabled && SupabaseConfig.isAuthenticated
        try {
            // Same order as sendMessage: local text and PENDING_UPDATE first, then remote, then
            // SYNCED. A remote failure leaves PENDING_UPDATE.
            queries.updateChatMessageText(newText, if (isSyncEnabled) "PENDING_UPDATE" else "SYNCED", messageId)
            if (isSyncEnabled) {
                client.postgrest.from("chat_messages").update(
                    mapOf("message" to newText)
                ) {
                    filter { eq("id", messageId) }
                }
                queries.updateChatSyncStatus("SYNCED", messageId)
            }
        } catch (e: Exception) {
            println("DEBUG_CHAT: Edit failed: ${e.message}")
        }
    }

    suspend fun deleteMessage(messageId: String) {
        val isSyncEnabled = SupabaseConfig.isSyncUserEnabled && SupabaseConfig.isAuthenticated
        try {
            // Remote first. If it throws, the catch still removes the local row, so the message
            // can remain on the server while gone locally.
            if (isSyncEnabled) {
                client.postgrest.from("chat_messages").delete {
                    filter { eq("id", messageId) }
                }
            }
            // If this local delete itself throws, the catch runs it a second time.
            queries.deleteChatMessage(messageId)
        } catch (e: Exception) {
            println("DEBUG_CHAT: Delete failed: ${e.message}")
            // Delete locally even when the remote delete failed
            queries.deleteChatMessage(messageId)
        }
    }

    suspend fun uploadChatImage(senderId: String, fileName: String, bytes: ByteArray): String? {
        // The name is built as cleaned base, timestamp, 8 random characters and extension. "My
        // Photo.png" becomes "My_Photo_<ts>_<8 chars>.png", and "a.tar.gz" keeps "gz" with base
        // "a_tar".
        val ts = formatTimestampYYMMDDHHmm(currentTimeMillis())
        val dotIdx = fileName.lastIndexOf('.')
        val namePart = if (dotIdx != -1) fileName.substring(0, dotIdx) else fileName
        // With no dot the extension defaults to "jpg"; the extension is kept as given and not
        // cleaned like the base name.
        val ext = if (dotIdx != -1) fileName.substring(dotIdx + 1) else "jpg"
        
        val cleanNamePart = namePart.replace(Regex("[^a-zA-Z0-9]"), "_")
        // A short random part keeps two images of the same name sent within one minute apart.
        val uniqueFileName = "${cleanNamePart}_${ts}_${randomUUID().take(8)}.$ext"

        // Compress before upload
        val finalBytes = try {
            // Compression runs before the sync check, so it happens even when the upload is then
            // skipped.
            LocalImageManager.compressImage(bytes)
        } catch (e: Exception) {
            bytes // Fallback
        }

        // Returns null without uploading when sync is off, which the caller cannot tell apart from
        // a failed upload.
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) {
            return null
        }

        return try {
            val bucket = client.storage["chat-images"]
            val path = "$senderId/$uniqueFileName"
            // upsert = true overwrites an object at the same path; the random part of the name
            // keeps each image at a path of its own.
            bucket.upload(path, finalBytes) { upsert = true }
            // Only the file name is returned, without the sender folder; message reads add
            // "senderId/" back.
            path.substringAfterLast("/")
        } catch (e: Exception) {
            println("DEBUG_CHAT: Upload failed: ${e.message}")
            null
        }
    }

    /**
     * Returns a flow that completes at once without emitting, whatever the arguments.
     */
    fun observeMessages(userId: String, otherUserId: String): Flow<Unit> = emptyFlow()

    /**
     * Like observeMessages, completes with no emissions.
     */
    fun observeConnections(userId: String): Flow<Unit> = emptyFlow()
}
