/*
 * Serializable memo record implementing Syncable, whose sync metadata and flags map to snake_case
 * JSON keys such as sync_status, with deletion marked by the is_deleted flag.
 */
package com.brinorel.lifecompanion.data.models

import com.brinorel.lifecompanion.data.repository.Syncable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Memo(
    override val id: String,
    val title: String,
    val content: String,
    val tags: List<String> = emptyList(),
    @SerialName("is_pinned") val isPinned: Boolean = false,
    val color: String = "#FFFFFF",
    @SerialName("last_modified_local") override val updatedAt: Long = 0,
    @SerialName("sync_status") override val syncStatus: String = "SYNCED",
    @SerialName("is_deleted") val isDeleted: Boolean = false
) : Syncable {
    /**
     * This getter has no backing field, so kotlinx.serialization leaves it out of the JSON, and it
     * always returns an empty string.
     */
    override val userId: String
        get() = ""
}
