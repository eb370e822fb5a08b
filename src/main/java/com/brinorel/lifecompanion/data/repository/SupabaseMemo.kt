/*
 * Turns a remote memo row, whose JSON keys are snake_case through kotlinx.serialization, into the
 * app's Memo model. Rows without an id are dropped, and the server's updated_at time is preferred
 * over the local one.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.Memo
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@OptIn(ExperimentalTime::class)
data class SupabaseMemo(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    val title: String,
    val content: String,
    val tags: List<String>,
    @SerialName("is_pinned") val isPinned: Boolean,
    val color: String,
    @SerialName("last_modified_local") val lastModifiedLocal: Long,
    @SerialName("is_deleted") val isDeleted: Boolean,
    @SerialName("sync_status") val syncStatus: String,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    fun toModel(): Memo? {
        // A row with no id, such as one never saved remotely, maps to null instead of a Memo.
        val effectiveId = id ?: return null
        return Memo(
            id = effectiveId,
            title = title,
            content = content,
            tags = tags,
            isPinned = isPinned,
            color = color,
            updatedAt =
                updatedAt?.let {
                    try {
                        // Parses updated_at as an ISO-8601 instant and turns it into epoch
                        // milliseconds, the same unit as lastModifiedLocal.
                        Instant.parse(it).toEpochMilliseconds()
                    } catch (e: Exception) {
                        // An unparsable updated_at such as "abc" falls back to lastModifiedLocal,
                        // as a null one does.
                        lastModifiedLocal
                    }
                } ?: lastModifiedLocal,
            syncStatus = syncStatus.uppercase(),
            isDeleted = isDeleted,
        )
    }
}
