/*
 * Holds one comment on a topic as an immutable value, linked to its topic and user by id.
 */
package com.brinorel.lifecompanion.db

/**
 * Image, author and reaction fields may be null; timestamps stay strings.
 */
data class DbDiscussionComment(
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
)
