/*
 * Carries one query result row as plain immutable values, with no logic beyond what a data class
 * generates.
 */
package com.brinorel.lifecompanion.db

/**
 * Reactions and participants stay as unparsed JSON text, and createdAt is text while updatedAt is
 * a number, so callers must convert each separately.
 */
data class SelectPendingSync(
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
