/*
 * Holds one comment row of fifteen fields as an immutable value, with equals, hashCode and copy
 * generated over every field.
 */
package com.brinorel.lifecompanion.db

/**
 * Timestamps and syncStatus stay plain strings, and reactionsJson stays unparsed text; the
 * nullable columns may be absent in any row.
 */
data class SelectCommentsForTopic(
    val id: String,
    val topicId: String,
    val userId: String,
    val content: String,
    val imageUrl: String?,
    val localPath: String?,
    val createdAt: String,
    val updatedAt: String,
    val authorName: String?,
    val authorAvatarUrl: String?,
    val syncStatus: String,
    val reactionsJson: String?,
    val profileName: String?,
    val profileNickname: String?,
    val profileAvatar: String?
)
