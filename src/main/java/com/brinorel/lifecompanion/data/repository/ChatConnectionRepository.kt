/*
 * Stores chat connections between two users in the local database and maps them to and from the
 * remote "chat_connections" table through the BaseRepository hooks. Local reads turn stored rows
 * into ChatConnection objects. Sync-status changes and pending-delete marking rewrite the stored
 * row through insertConnection with a new status and timestamp, and do nothing when the id is
 * unknown. Remote pulls fetch only connections where the user is on either side and, after the
 * first sync, only those updated since then. After a pull, the profiles of every participant are
 * fetched and cached locally.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.ChatConnection
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.data.models.SupabaseConnection
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlin.time.Instant

class ChatConnectionRepository(private val database: LifeCompanionDatabase) :
    BaseRepository<ChatConnection, SupabaseConnection>("chat_connections") {

    private val queries = database.appDatabaseQueries

    override suspend fun localSelectAll(): List<ChatConnection> {
        return queries.selectAllConnections().executeAsList().map { dbConn ->
            ChatConnection(
                dbConn.id, dbConn.requesterId,
                dbConn.recipientId, dbConn.status, "",
                dbConn.updatedAt, dbConn.syncStatus
            )
        }
    }

    override suspend fun localSelectPending(): List<ChatConnection> = emptyList()

    override suspend fun localInsert(item: ChatConnection, syncStatus: String) {
        queries.insertConnection(
            item.id, item.requesterId, item.recipientId,
            item.status, item.updatedAt, syncStatus
        )
    }

    /**
     * Rebuilds the row from the stored copy, so only syncStatus and updatedAt change.
     */
    override suspend fun localUpdateSyncStatus(id: String, syncStatus: String, updatedAt: Long) {
        val existing = localFindById(id) ?: return
        queries.insertConnection(
            id, existing.requesterId, existing.recipientId,
            existing.status, updatedAt, syncStatus
        )
    }

    override suspend fun localHardDelete(id: String) {
        queries.deleteConnection(id)
    }

    /**
     * Keeps the row and its fields but gives it the "PENDING_DELETE" status instead of removing
     * it, unlike localHardDelete.
     */
    override suspend fun localMarkPendingDelete(id: String, updatedAt: Long) {
        val existing = localFindById(id) ?: return
        queries.insertConnection(
            id, existing.requesterId, existing.recipientId,
            existing.status, updatedAt, "PENDING_DELETE"
        )
    }

    override fun localFindById(id: String): ChatConnection? {
        return queries.selectConnectionById(id).executeAsOneOrNull()?.let { dbConn ->
            ChatConnection(
                dbConn.id, dbConn.requesterId,
                dbConn.recipientId, dbConn.status, "",
                dbConn.updatedAt, dbConn.syncStatus
            )
        }
    }

    /**
     * The epoch milliseconds become an ISO-8601 string through Instant.toString; for example, 0
     * becomes 1970-01-01T00:00:00Z.
     */
    override fun mapToSupabase(item: ChatConnection): SupabaseConnection {
        return SupabaseConnection(
            item.id, item.requesterId,
            item.recipientId, item.status, "",
            kotlin.time.Instant.fromEpochMilliseconds(item.updatedAt).toString()
        )
    }

    override fun mapToDomain(item: SupabaseConnection): ChatConnection {
        return item.toModel()
    }

    override suspend fun supabaseUpsert(item: SupabaseConnection): PostgrestResult {
        return postgrest.upsert(listOf(item)) {
            select()
        }
    }

    override fun decodeList(result: PostgrestResult): List<SupabaseConnection> {
        return result.decodeList<SupabaseConnection>()
    }

    /**
     * Takes the first decoded row, so an empty result makes first() throw NoSuchElementException.
     */
    override fun decodeSingle(result: PostgrestResult): SupabaseConnection {
        return result.decodeList<SupabaseConnection>().first()
    }

    override fun applySyncFilter(builder: PostgrestFilterBuilder, userId: String, lastSyncTime: Long) {
        // Connections where the user is either side
        builder.or {
            eq(column = "requester_id", value = userId)
            eq(column = "recipient_id", value = userId)
        }

        // A lastSyncTime of 0 or less means a full pull, with only the participant filter applied.
        // gt is strict, so a row whose updated_at equals the last sync time is not fetched again.
        if (lastSyncTime > 0L) {
            val timestamp = Instant.fromEpochMilliseconds(lastSyncTime).toString()

            builder.gt("updated_at", timestamp)
        }
    }

    override suspend fun onServerPullComplete(serverItems: List<SupabaseConnection>) {
        // For example, rows (a,b) and (b,c) give [a,b,c]; distinct keeps b from being requested
        // twice. An empty list returns before any network call.
        val participantIds = serverItems.flatMap { listOf(it.requesterId, it.recipientId) }.distinct()

        if (participantIds.isEmpty()) return

        // Cache the profiles of all participants locally
        try {
            val profiles = SupabaseConfig.client.postgrest.from("profiles").select {
                filter {
                    isIn("id", participantIds)
                }
            }.decodeList<Profile>()

            // A missing language or currency falls back to "en" or "USD". Holiday countries are
            // stored as comma-joined text, or as an empty string when null.
            profiles.forEach { p ->
                queries.insertProfile(
                    p.id, p.fullName, p.nickname, p.email,
                    p.avatarUrl, p.language ?: "en", p.defaultCurrency ?: "USD",
                    p.holidayCountries?.joinToString(",") ?: ""
                )
            }
        } catch (e: Exception) {
            // The exception is caught and only printed, so the method still returns normally.
            println("DEBUG_SYNC [chat_connections]: Failed to cache profiles: ${e.message}")
        }
    }
}
