/*
 * Immutable row holder for one discussion topic plus its author name, avatar and comment count.
 */
package com.brinorel.lifecompanion.db

/**
 * createdAt is a String while updatedAt is a Long.
 */
data class DbDiscussionTopic(
    val id: String,
    val userId: String,
    val title: String,
    val content: String,
    val imageUrl: String?,
    val localPath: String?,
    val isPublic: Long,
    val createdAt: String,
    val updatedAt: Long,
    val authorName: String?,
    val authorAvatarUrl: String?,
    val commentCount: Long,
    val syncStatus: String,
    val reactionsJson: String?,
    val participantsJson: String?
)
