package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.TodoTask
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.db.Todo
import com.brinorel.lifecompanion.db.TodoQueries
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlin.time.Instant

class TodoRepository(private val database: LifeCompanionDatabase) : BaseRepository<TodoTask, SupabaseTodo>("todos") {
    private val queries: TodoQueries = database.todoQueries

    override suspend fun localInsert(item: TodoTask, syncStatus: String) {
        // Booleans are stored as 1L or 0L and read back in toModel by comparing with 1L.
        queries.insertTodo(
            id = item.id,
            title = item.title,
            description = item.description,
            isCompleted = if (item.isCompleted) 1L else 0L,
            dueDate = item.dueDate,
            priority = item.priority,
            category = item.category,
            updatedAt = item.updatedAt,
            syncStatus = syncStatus,
            isDeleted = if (item.isDeleted) 1L else 0L
        )
    }

    override suspend fun localSelectAll(): List<TodoTask> {
        return queries.selectAll().executeAsList().map { toModel(it) }
    }

    override suspend fun localSelectPending(): List<TodoTask> {
        return queries.selectPendingSync().executeAsList().map { toModel(it) }
    }

    override suspend fun localUpdateSyncStatus(id: String, syncStatus: String, updatedAt: Long) {
        // Arguments follow the query's parameter order: status, then timestamp, then id as the
        // filter.
        queries.updateSyncStatus(syncStatus, updatedAt, id)
    }

    override suspend fun localHardDelete(id: String) {
        queries.hardDeleteById(id)
    }

    override suspend fun localMarkPendingDelete(id: String, updatedAt: Long) {
        queries.deleteById(updatedAt, id)
    }

    override fun localFindById(id: String): TodoTask? {
        // Loads every row and scans it in memory, so the cost grows with table size; returns null
        // when no id matches.
        return queries.selectAll().executeAsList().find { it.id == id }?.let { toModel(it) }
    }

    override fun mapToSupabase(item: TodoTask): SupabaseTodo {
        // The owner comes from the current session rather than the item. Priority and syncStatus
        // are sent lowercased. A zero or negative updatedAt sends null; otherwise the millis are
        // rendered as an ISO-8601 instant string.
        return SupabaseTodo(
            id = item.id,
            userId = SupabaseConfig.currentUserId,
            title = item.title,
            description = item.description,
            isCompleted = item.isCompleted,
            dueDate = item.dueDate,
            priority = item.priority.name.lowercase(),
            category = item.category,
            lastModifiedLocal = item.updatedAt,
            isDeleted = item.isDeleted,
            syncStatus = item.syncStatus.lowercase(),
            updatedAt = if (item.updatedAt > 0) Instant.fromEpochMilliseconds(item.updatedAt).toString() else null
        )
    }

    override fun mapToDomain(item: SupabaseTodo): TodoTask? = item.toModel()

    override suspend fun supabaseUpsert(item: SupabaseTodo): PostgrestResult {
        // Upserts a one-element list and asks for the written row back, so decodeSingle has a row
        // to read.
        return postgrest.upsert(listOf(item)) { select() }
    }

    override fun decodeList(result: PostgrestResult): List<SupabaseTodo> = result.decodeList<SupabaseTodo>()

    /**
     * Takes the first decoded row; an empty result throws NoSuchElementException.
     */
    override fun decodeSingle(result: PostgrestResult): SupabaseTodo = result.decodeList<SupabaseTodo>().first()

    private fun toModel(todo: Todo): TodoTask = TodoTask(
        id = todo.id,
        title = todo.title,
        description = todo.description,
        isCompleted = todo.isCompleted == 1L,
        dueDate = todo.dueDate,
        priority = todo.priority,
        category = todo.category,
        updatedAt = todo.updatedAt,
        syncStatus = todo.syncStatus,
        isDeleted = todo.isDeleted == 1L
    )
}
