/*
 * Holds one comment row by value: its topicId link, timestamps as strings, raw JSON reactions
 * text, and nullable author and profile fields.
 */
package com.brinorel.lifecompanion.db

data class SelectCommentById(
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
