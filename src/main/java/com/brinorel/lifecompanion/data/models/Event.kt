/*
 * A calendar event record that is serialized with snake_case field names and shares sync fields
 * through Syncable; fields that are missing when decoding take their defaults.
 */
package com.brinorel.lifecompanion.data.models

import com.brinorel.lifecompanion.data.repository.Syncable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Event(
    override val id: String,
    val title: String,
    val description: String = "",
    @SerialName("start_datetime") val startDatetime: Long,
    @SerialName("end_datetime") val endDatetime: Long? = null,
    val color: String = "#3b82f6",
    @SerialName("is_completed") val isCompleted: Boolean = false,
    @Transient val isAllDay: Boolean = false,
    @SerialName("recurrence_rule") val recurrenceRule: RecurrenceRule? = null,
    @SerialName("recurrence_end_date") val recurrenceEndDate: Long? = null,
    @SerialName("updated_at") override val updatedAt: Long = 0L,
    @SerialName("sync_status") override val syncStatus: String = "SYNCED"
) : Syncable {
    /**
     * This getter has no backing field, so it is left out of serialization and returns the same
     * constant for every event.
     */
    override val userId: String
        get() = ""
}
