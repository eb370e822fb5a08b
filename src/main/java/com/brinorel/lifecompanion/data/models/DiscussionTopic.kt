package com.brinorel.lifecompanion.data.models

import com.brinorel.lifecompanion.data.repository.Syncable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * profile is the author's profile embedded as "profiles"; participants matter for private topics
 * only.
 */
@Serializable
data class DiscussionTopic(
    override val id: String,
    @SerialName("user_id") override val userId: String,
    val title: String,
    val content: String,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("local_path") val localPath: String? = null,
    @SerialName("is_public") val isPublic: Boolean,
    val participants: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") override val updatedAt: Long = 0L,
    @SerialName("profiles") val profile: Profile? = null,
    val reactions: List<DiscussionReaction> = emptyList(),
    @SerialName("comment_count") val commentCount: Long = 0L,
    @SerialName("sync_status") override val syncStatus: String = "SYNCED"
) : Syncable
