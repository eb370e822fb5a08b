/*
 * Describes a serializable to-do item that carries the id, update time and sync state needed to
 * act as a Syncable record.
 */
package com.brinorel.lifecompanion.data.models

import com.brinorel.lifecompanion.data.repository.Syncable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but id and title has a default, so a payload may omit them; a new task starts as
 * SYNCED with updatedAt 0.
 */
@Serializable
data class TodoTask(
    override val id: String,
    val title: String,
    val description: String = "",
    @SerialName("is_completed") val isCompleted: Boolean = false,
    @SerialName("due_date") val dueDate: Long? = null,
    val priority: Priority = Priority.MEDIUM,
    val category: String = "",
    @SerialName("updated_at") override val updatedAt: Long = 0,
    @SerialName("sync_status") override val syncStatus: String = "SYNCED",
    @SerialName("is_deleted") val isDeleted: Boolean = false
) : Syncable {
    /**
     * The getter has no backing field, so userId is always empty and is left out of serialization.
     */
    override val userId: String get() = ""
}
