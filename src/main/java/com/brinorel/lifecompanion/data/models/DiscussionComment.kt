/*
 * Holds one discussion comment that is serialized with snake_case keys and exposed to sync code
 * through the Syncable interface, with its timestamp derived from the creation string.
 */
package com.brinorel.lifecompanion.data.models

import com.brinorel.lifecompanion.data.repository.Syncable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding: missing keys yield null, an empty reactions
 * list, or a sync status of SYNCED.
 */
@Serializable
@kotlin.OptIn(kotlin.time.ExperimentalTime::class)
data class DiscussionComment(
    override val id: String,
    @SerialName("topic_id") val topicId: String,
    @SerialName("user_id") override val userId: String,
    val content: String,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("local_path") val localPath: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAtStr: String? = null,
    @SerialName("author_avatar_url") val authorAvatarUrl: String? = null,
    @SerialName("profiles") val profile: Profile? = null,
    val reactions: List<DiscussionCommentReaction> = emptyList(),
    @SerialName("sync_status") override val syncStatus: String = "SYNCED"
) : Syncable {
    /**
     * Parses createdAt as an ISO-8601 instant into epoch milliseconds, so "1970-01-01T00:00:01Z"
     * gives 1000; any parse failure yields 0.
     */
    override val updatedAt: Long get() = try { kotlin.time.Instant.parse(createdAt).toEpochMilliseconds() } catch(e: Exception) { 0L }
}
