package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Memo
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlin.time.Instant

/**
 * MemoRepository: Local-first data facade for Memos.
 *
 * This class manages the synchronization between the local SQLite database (SQLDelight)
 * and the remote Supabase PostgreSQL database. It handles offline storage,
 * tombstone management (soft deletes), and pending sync reconciliation.
 */
class MemoRepository(
    private val database: LifeCompanionDatabase
) : BaseRepository<Memo, SupabaseMemo>("memos") {

    private val queries = database.memoQueries

    // ─── Local CRUD ────────────────────────────────────────

    /**
     * Inserts or replaces a single memo in the local database.
     *
     * @param item The [Memo] object to persist.
     * @param syncStatus The sync status stored with the memo.
     */
    @Suppress("LongParameterList")
    protected override suspend fun localInsert(item: Memo, syncStatus: String) {
        // Tags are stored as one comma-joined string, so a tag that contains a comma comes back as
        // several tags. Booleans are stored as 0/1.
        queries.insertMemo(
            id = item.id,
            title = item.title,
            content = item.content,
            tags = item.tags.joinToString(","),
            isPinned = if (item.isPinned) 1L else 0L,
            color = item.color,
            lastModifiedLocal = item.updatedAt,
            syncStatus = syncStatus,
            isDeleted = if (item.isDeleted) 1L else 0L
        )
    }

    /**
     * Retrieves all memos from the local database.
     */
    override suspend fun localSelectAll(): List<Memo> =
        queries.selectAll().executeAsList().map { it.toModel() }

    /**
     * Retrieves all memos that haven't been synced with Supabase yet.
     */
    override suspend fun localSelectPending(): List<Memo> =
        queries.selectPendingSync().executeAsList().map { it.toModel() }

    /**
     * Updates the sync state of a local record.
     */
    override suspend fun localUpdateSyncStatus(id: String, syncStatus: String, updatedAt: Long) {
        // The generated query takes positional arguments in this order: status, timestamp, id.
        queries.updateSyncStatus(syncStatus, updatedAt, id)
    }

    /**
     * Permanently removes a record from the local database.
     */
    override suspend fun localHardDelete(id: String) {
        queries.hardDeleteById(id)
    }

    /**
     * Marks a record for pending deletion locally.
     */
    override suspend fun localMarkPendingDelete(id: String, updatedAt: Long) {
        // Here the timestamp comes before the id, which is the reverse of the other queries.
        queries.deleteById(updatedAt, id)
    }

    /**
     * Looks up a single memo by id in the local database, or returns null if absent.
     */
    override fun localFindById(id: String): Memo? =
        queries.selectAll().executeAsList().firstOrNull { it.id == id }?.toModel()

    /**
     * Reconstructs a [Memo] model from its database representation.
     */
    private fun com.brinorel.lifecompanion.db.Memo.toModel() = Memo(
        id = id,
        title = title,
        content = content,
        tags = if (tags.isEmpty()) emptyList() else tags.split(","),
        isPinned = isPinned == 1L,
        color = color,
        updatedAt = lastModifiedLocal,
        syncStatus = syncStatus,
        isDeleted = isDeleted == 1L
    )

    // ─── Mapping ───────────────────────────────────────────

    /**
     * Maps a domain model to its Supabase Wire DTO.
     * Sets the ownership identifier from the current Auth session.
     */
    override fun mapToSupabase(item: Memo): SupabaseMemo {
        // Ownership comes from the session when the memo is mapped, not from the memo itself. A
        // pushed row therefore belongs to whoever is signed in when sync runs.
        val currentRealUserId = SupabaseConfig.currentUserId
        // If updatedAt is zero or negative, a null timestamp is sent. Otherwise the epoch millis
        // become an ISO-8601 instant string. The sync status is lowercased before it goes to the
        // remote table.
        return SupabaseMemo(
            item.id,
            currentRealUserId,
            item.title,
            item.content,
            item.tags,
            item.isPinned,
            item.color,
            item.updatedAt,
            item.isDeleted,
            item.syncStatus.lowercase(),
            if (item.updatedAt > 0L) Instant.fromEpochMilliseconds(item.updatedAt).toString() else null
        )
    }

    /**
     * Converts the remote Supabase representation into a domain model.
     */
    override fun mapToDomain(item: SupabaseMemo): Memo? = item.toModel()

    /**
     * Performs a direct upsert to the Memo table via the Supabase client.
     */
    override suspend fun supabaseUpsert(item: SupabaseMemo): PostgrestResult {
        // select() asks the server to return the stored row, and decodeSingle reads that row.
        return postgrest.upsert(listOf(item)) {
            select()
        }
    }

    override fun decodeList(result: PostgrestResult): List<SupabaseMemo> {
        return result.decodeList<SupabaseMemo>()
    }

    override fun decodeSingle(result: PostgrestResult): SupabaseMemo {
        // first() throws NoSuchElementException when the result holds no rows.
        return result.decodeList<SupabaseMemo>().first()
    }
}
