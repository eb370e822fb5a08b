/*
 * Carries one topic row with the same fields in the same order as SelectPendingSync, but as a
 * distinct type that cannot be passed in its place.
 */
package com.brinorel.lifecompanion.db

/**
 * The nullable fields, such as imageUrl, localPath and the profile columns, may be absent; equals,
 * hashCode and copy() are generated from all eighteen fields.
 */
data class SelectTopicById(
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
