package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.PostgrestQueryBuilder
import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Generic contract for repositories that follow the "Local-First" synchronization pattern.
 *
 * @param T The Domain model type (must implement [Syncable]).
 * @param S The Supabase Data Transfer Object (DTO) containing snake_case properties.
 * @param tableName The name of the table in Supabase.
 * @param schemaName The optional PostgreSQL schema name.
 */
abstract class BaseRepository<T : Syncable, S : Any>(
    val tableName: String,
    val schemaName: String? = null
) {
    // --- Core infrastructure bridge ---

    /**
     * Resolves the [PostgrestQueryBuilder] for this repository's schema and table.
     */
    protected val postgrest: PostgrestQueryBuilder
        get() = if (schemaName != null) {
            SupabaseConfig.client.postgrest.from(schemaName, tableName)
        } else {
            SupabaseConfig.client.postgrest.from(tableName)
        }

    /**
     * Provides the select query parameters for remote pull operations.
     */
    open fun getSyncSelectQuery(): Columns = Columns.ALL

    /**
     * Applies filtering rules to user-scoped query builders.
     * By default, filters by the user_id column and, when a checkpoint exists, by updated_at.
     */
    protected open fun applySyncFilter(
        builder: PostgrestFilterBuilder,
        userId: String,
        lastSyncTime: Long
    ) {
        builder.eq("user_id", userId)
        if (lastSyncTime > 0) {
            // The comparison is strict, so rows stamped exactly at the checkpoint are not fetched
            // again.
            builder.gt("updated_at", Instant.fromEpochMilliseconds(lastSyncTime).toString())
        }
    }

    /**
     * The local-first core of the data layer. Returns the current local list.
     */
    suspend fun getAll(): List<T> = withContext(Dispatchers.Default) {
        localSelectAll()
    }

    suspend fun save(item: T) = withContext(Dispatchers.Default) {
        localInsert(item, "PENDING_UPDATE")
    }

    suspend fun delete(id: String) = withContext(Dispatchers.Default) {
        // This is a soft delete. The row stays local, stamped with this time, until the next sync.
        val now = currentTimeMillis()
        localMarkPendingDelete(id, now)
    }

    /**
     * Triggers a full synchronization cycle with Supabase.
     */
    suspend fun syncAll(forceFullPull: Boolean = false) = withContext(Dispatchers.Default) {
        // Without sync enabled or an authenticated non-guest user, local writes just stay queued
        // as pending.
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return@withContext
        val userId = SupabaseConfig.currentUserId
        if (userId == "GUEST") return@withContext

        // 1. Process Pending Local Changes (Push)
        val pendingItems = localSelectPending()
        // Pushing runs before pulling so local edits reach the server first. An exception here
        // skips the pull.
        pendingItems.forEach { item ->
            if (item.syncStatus == "PENDING_DELETE") {
                deleteFromServer(item)
            } else {
                syncItemWithSupabase(item)
            }
        }

        // 2. Pull Server Changes
        pullFromServer(forceFullPull)
    }

    /**
     * Retrieves all changes from the Supabase server and updates the local database accordingly.
     */
    private suspend fun pullFromServer(forceFullPull: Boolean) {
        val userId = SupabaseConfig.currentUserId
        if (userId == "GUEST") return

        val allLocalItems = localSelectAll()
        // A forced pull or an empty local table gives 0, which drops the updated_at filter and
        // fetches every row for the user. A 0 checkpoint also turns on orphan cleanup below.
        val lastSyncTime = if (!forceFullPull && allLocalItems.isNotEmpty()) {
            SupabaseConfig.getLastSyncTime(tableName)
        } else 0L

        println("DEBUG_SYNC [$tableName]: Pulling for user $userId. Force: $forceFullPull, Since: ${if (lastSyncTime == 0L) "Epoch" else lastSyncTime}")

        val response = postgrest.select(columns = getSyncSelectQuery()) {
            filter {
                applySyncFilter(this, userId, lastSyncTime)
            }
        }

        val serverItems = decodeList(response)
        // The checkpoint only advances to the newest server updatedAt seen. For example,
        // checkpoint 1000 with rows at 1200 and 1500 records 1500.
        var maxServerTimestamp = lastSyncTime

        for (item in serverItems) {
            val domainItem = mapToDomain(item) ?: continue
            val localItem = localFindById(domainItem.id)

            if (domainItem.updatedAt > maxServerTimestamp) {
                maxServerTimestamp = domainItem.updatedAt
            }

            // Newer server rows win. On an equal timestamp the local copy is kept.
            if (localItem == null || domainItem.updatedAt > localItem.updatedAt) {
                println("DEBUG_SYNC [$tableName]: Local update for ${domainItem.id}")
                if (localItem == null) {
                    onNewItemReceived(domainItem)
                }
                localInsert(domainItem, "SYNCED")
            }
        }

        onServerPullComplete(serverItems)

        // Orphan cleanup on full syncs
        if (forceFullPull || lastSyncTime == 0L) {
            // This runs only on full pulls, because an incremental pull returns only changed rows.
            // Only SYNCED rows are removed, so PENDING local changes survive.
            val serverIds = serverItems.mapNotNull { mapToDomain(it)?.id }.toSet()
            allLocalItems.forEach { localItem ->
                if (localItem.syncStatus == "SYNCED" && localItem.id !in serverIds) {
                    println("DEBUG_SYNC [$tableName]: Removing hard-deleted orphan ${localItem.id}")
                    localHardDelete(localItem.id)
                }
            }
        }

        // Record checkpoint
        if (maxServerTimestamp > lastSyncTime) {
            SupabaseConfig.setLastSyncTime(tableName, maxServerTimestamp)
        }
    }

    protected open suspend fun syncItemWithSupabase(item: T) {
        val syncModel = mapToSupabase(item)
        val response = supabaseUpsert(syncModel)
        val responseModel = decodeSingle(response)
        // If mapping fails, the item stays pending and is pushed again on the next sync.
        val domainResponse = mapToDomain(responseModel) ?: return
        // Stores the server's updatedAt, so the next pull compares against the server value.
        localUpdateSyncStatus(item.id, "SYNCED", domainResponse.updatedAt)
        println("DEBUG_SYNC [$tableName]: Push success: ${item.id}")
    }

    private suspend fun deleteFromServer(item: T) {
        postgrest.delete { filter { eq("id", item.id) } }
        // The local row is removed only after the server delete returns. If the delete throws, the
        // row stays PENDING_DELETE.
        localHardDelete(item.id)
    }

    protected open suspend fun onNewItemReceived(item: T) {}
    protected open suspend fun onServerPullComplete(serverItems: List<S>) {}

    // --- Abstract data persistence hooks (Implement these in subclasses) ---
    protected abstract suspend fun localSelectAll(): List<T>
    protected abstract suspend fun localSelectPending(): List<T>
    protected abstract fun localFindById(id: String): T?
    protected abstract suspend fun localInsert(item: T, syncStatus: String)
    protected abstract suspend fun localUpdateSyncStatus(id: String, syncStatus: String, updatedAt: Long)
    protected abstract suspend fun localMarkPendingDelete(id: String, updatedAt: Long)
    protected abstract suspend fun localHardDelete(id: String)

    protected abstract fun decodeList(result: PostgrestResult): List<S>
    protected abstract fun decodeSingle(result: PostgrestResult): S

    /**
     * Upsert the remote representation of the entity.
     */
    protected abstract suspend fun supabaseUpsert(item: S): PostgrestResult

    // --- Mapping abstractions ---
    protected abstract fun mapToSupabase(item: T): S
    protected abstract fun mapToDomain(item: S): T?
}
