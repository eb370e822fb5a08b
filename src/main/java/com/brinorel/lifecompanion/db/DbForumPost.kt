package com.brinorel.lifecompanion.db

/**
 * Represents a forum post.
 */
data class DbForumPost(
    val id: String,
    val authorId: String,
    val authorName: String,
    val authorAvatarUrl: String?,
    val title: String,
    val content: String,
    val timestamp: Long,
    val likes: Long
)
