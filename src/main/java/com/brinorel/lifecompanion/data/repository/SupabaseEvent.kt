/*
 * Converts a serialized event row, whose JSON keys are snake_case, into the app's Event model.
 * toModel returns null for rows without an id and turns ISO instant strings into epoch
 * milliseconds. It infers all-day status from local clock times. Optional fields that fail to
 * parse fall back to null or 0, while an unparseable start time throws out of toModel.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Event
import com.brinorel.lifecompanion.data.models.RecurrenceRule
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class SupabaseEvent(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    val title: String,
    val description: String? = null,
    @SerialName("start_datetime") val startDatetime: String,
    @SerialName("end_datetime") val endDatetime: String? = null,
    val color: String? = null,
    @SerialName("is_completed") val isCompleted: Boolean,
    @SerialName("recurrence_rule") val recurrenceRule: String? = null,
    @SerialName("recurrence_end_date") val recurrenceEndDate: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
) {
    fun toModel(): Event? {
        // A row without an id cannot become an Event, so the whole conversion yields null.
        val effectiveId = id ?: return null
        val startMillis = Instant.parse(startDatetime).toEpochMilliseconds()
        val endMillis = try {
            endDatetime?.let { Instant.parse(it).toEpochMilliseconds() }
        } catch (e: Exception) {
            null
        }

        // The check uses the device's current time zone, so one row can be all-day on one device
        // and not on another. For example, 00:00 to 23:59 gives true, 00:00 to 23:58 gives false,
        // and no end time gives false.
        val isAllDay = if (endMillis != null) {
            val tz = TimeZone.currentSystemDefault()
            val startLocal = Instant.fromEpochMilliseconds(startMillis).toLocalDateTime(tz)
            val endLocal = Instant.fromEpochMilliseconds(endMillis).toLocalDateTime(tz)
            // If it starts at 00:00 and ends at 23:59, it's an all-day event
            startLocal.hour == 0 && startLocal.minute == 0 && endLocal.hour == 23 && endLocal.minute == 59
        } else false

        return Event(
            id = effectiveId,
            title = title,
            description = description ?: "",
            startDatetime = startMillis,
            endDatetime = endMillis,
            color = color ?: "#3b82f6",
            isCompleted = isCompleted,
            isAllDay = isAllDay,
            recurrenceRule = try { recurrenceRule?.uppercase()?.let { RecurrenceRule.valueOf(it) } } catch (e: Exception) { null },
            recurrenceEndDate = try { recurrenceEndDate?.let { Instant.parse(it).toEpochMilliseconds() } } catch (e: Exception) { null },
            updatedAt = try { updatedAt?.let { Instant.parse(it).toEpochMilliseconds() } ?: 0L } catch (e: Exception) { 0L },
            syncStatus = "SYNCED"
        )
    }
}
