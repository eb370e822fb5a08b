/*
 * Stores calendar events in the local database and mirrors them to the Supabase "events" table,
 * implementing the storage and conversion hooks declared by BaseRepository. Local rows keep times
 * as epoch milliseconds and carry a sync status string, while the remote form uses instant
 * strings. mapToSupabase and toModel convert between the two, and applySyncFilter limits pulls to
 * the current user's rows.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Event
import com.brinorel.lifecompanion.data.models.RecurrenceRule
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.utils.SupabaseConfig

import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import io.github.jan.supabase.postgrest.result.PostgrestResult

import kotlin.time.Instant

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class CalendarRepository(
    private val database: LifeCompanionDatabase
) : BaseRepository<Event, SupabaseEvent>(tableName = "events") {

    private val queries = database.eventQueries

    override suspend fun localSelectAll(): List<Event> =
        queries.selectAll().executeAsList().map { it.toModel() }

    override suspend fun localSelectPending(): List<Event> =
        queries.selectPendingSync().executeAsList().map { it.toModel() }

    override suspend fun localInsert(item: Event, syncStatus: String) {
        queries.insertEvent(
            id = item.id,
            title = item.title,
            description = item.description,
            startDatetime = item.startDatetime,
            endDatetime = item.endDatetime,
            color = item.color,
            isCompleted = if (item.isCompleted) 1L else 0L,
            recurrenceRule = item.recurrenceRule?.name,
            recurrenceEndDate = item.recurrenceEndDate,
            updatedAt = item.updatedAt,
            syncStatus = syncStatus
        )
    }

    override suspend fun localUpdateSyncStatus(id: String, syncStatus: String, updatedAt: Long) {
        queries.updateSyncStatus(syncStatus, updatedAt, id)
    }

    override suspend fun localHardDelete(id: String) {
        queries.hardDeleteById(id)
    }

    override suspend fun localMarkPendingDelete(id: String, updatedAt: Long) {
        queries.deleteById(updatedAt, id)
    }

    /**
     * Loads every row and filters in memory, so the cost grows with the table; an unknown id
     * returns null.
     */
    override fun localFindById(id: String): Event? =
        queries.selectAll().executeAsList().firstOrNull { it.id == id }?.toModel()

    override fun mapToSupabase(item: Event): SupabaseEvent = SupabaseEvent(
        id = item.id,
        userId = SupabaseConfig.currentUserId,
        title = item.title,
        description = item.description,
        startDatetime = Instant.fromEpochMilliseconds(item.startDatetime).toString(),
        endDatetime = item.endDatetime?.let { Instant.fromEpochMilliseconds(it).toString() },
        color = item.color,
        isCompleted = item.isCompleted,
        recurrenceRule = item.recurrenceRule?.name,
        recurrenceEndDate = item.recurrenceEndDate?.let { Instant.fromEpochMilliseconds(it).toString() },
        updatedAt = if (item.updatedAt > 0) Instant.fromEpochMilliseconds(item.updatedAt).toString() else null
    )

    override fun mapToDomain(item: SupabaseEvent): Event? = item.toModel()

    override suspend fun supabaseUpsert(item: SupabaseEvent): PostgrestResult =
        postgrest.upsert(item) {
            // Asks Postgrest to return the upserted row, which decodeSingle depends on.
            select()
        }

    override fun decodeList(result: PostgrestResult): List<SupabaseEvent> = result.decodeList<SupabaseEvent>()
    /**
     * Takes the first decoded row and throws NoSuchElementException if the result is empty.
     */
    override fun decodeSingle(result: PostgrestResult): SupabaseEvent = result.decodeList<SupabaseEvent>().first()

    override fun applySyncFilter(builder: PostgrestFilterBuilder, userId: String, lastSyncTime: Long) {
        builder.eq("user_id", userId)
        // A lastSyncTime of 0 pulls all of the user's rows. gt is strict, so a row stamped exactly
        // at lastSyncTime is not pulled.
        if (lastSyncTime > 0L) {
            builder.gt("updated_at", Instant.fromEpochMilliseconds(lastSyncTime).toString())
        }
    }

    private fun com.brinorel.lifecompanion.db.Event.toModel(): Event {
        val start = Instant.fromEpochMilliseconds(startDatetime)
        val end = endDatetime?.let { Instant.fromEpochMilliseconds(it) }
        
        // An event running from 00:00 to 23:59 local time is treated as all-day
        val computedIsAllDay = if (end != null) {
            val tz = TimeZone.currentSystemDefault()
            val startLocal = start.toLocalDateTime(tz)
            val endLocal = end.toLocalDateTime(tz)
            startLocal.hour == 0 && startLocal.minute == 0 && 
            endLocal.hour == 23 && endLocal.minute == 59
        } else {
            false
        }

        return Event(
            id = id,
            title = title,
            description = description,
            startDatetime = startDatetime,
            endDatetime = endDatetime,
            color = color,
            isCompleted = isCompleted == 1L,
            isAllDay = computedIsAllDay,
            recurrenceRule = recurrenceRule?.let { 
                try {
                    // valueOf throws on an unrecognised name; the catch maps that to no recurrence
                    // rather than failing the whole read.
                    RecurrenceRule.valueOf(it)
                } catch (e: Exception) {
                    null
                }
            },
            recurrenceEndDate = recurrenceEndDate,
            updatedAt = updatedAt,
            syncStatus = syncStatus
        )
    }
}
