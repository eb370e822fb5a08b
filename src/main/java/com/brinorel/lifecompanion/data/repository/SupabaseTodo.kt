package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Priority
import com.brinorel.lifecompanion.data.models.TodoTask
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing key takes its default, so rows without id, description, due_date or
 * updated_at still decode.
 */
@Serializable
data class SupabaseTodo(
    @SerialName("id")
    val id: String? = null,
    
    @SerialName("user_id")
    val userId: String,
    
    @SerialName("title")
    val title: String,
    
    @SerialName("description")
    val description: String? = null,
    
    @SerialName("is_completed")
    val isCompleted: Boolean,
    
    @SerialName("due_date")
    val dueDate: Long? = null,
    
    @SerialName("priority")
    val priority: String,
    
    @SerialName("category")
    val category: String = "",
    
    @SerialName("last_modified_local")
    val lastModifiedLocal: Long,
    
    @SerialName("is_deleted")
    val isDeleted: Boolean = false,
    
    @SerialName("sync_status")
    val syncStatus: String = "synced",
    
    @SerialName("updated_at")
    val updatedAt: String? = null
) {
    fun toModel(): TodoTask? {
        // A row with a null id makes the whole conversion return null.
        val effectiveId = id ?: return null
        // Priority is upper-cased before matching, so any text that doesn't name a Priority
        // constant becomes MEDIUM. Sync status is upper-cased but not checked.
        return TodoTask(
            id = effectiveId,
            title = title,
            description = description ?: "",
            isCompleted = isCompleted,
            dueDate = dueDate,
            priority = try { Priority.valueOf(priority.uppercase()) } catch (e: Exception) { Priority.MEDIUM },
            category = category,
            updatedAt = updatedAt?.let {
                // A null or unparseable updated_at falls back to lastModifiedLocal.
                try {
                    Instant.parse(it).toEpochMilliseconds()
                } catch (e: Exception) {
                    lastModifiedLocal
                }
            } ?: lastModifiedLocal,
            syncStatus = syncStatus.uppercase(),
            isDeleted = isDeleted
        )
    }
}
