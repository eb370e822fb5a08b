/*
 * Holds one topic row by value: a Long comment count and public flag, raw JSON reactions and
 * participants text, and nullable author and profile fields.
 */
package com.brinorel.lifecompanion.db

data class SelectAllTopics(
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
    val participantsJson: String?,
    val profileName: String?,
    val profileNickname: String?,
    val profileAvatar: String?
)
