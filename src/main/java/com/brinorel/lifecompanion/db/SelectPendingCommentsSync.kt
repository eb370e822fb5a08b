/*
 * Carries the same fifteen fields, in the same order and types, as SelectCommentsForTopic, yet as
 * a distinct class, so instances of the two never compare equal.
 */
package com.brinorel.lifecompanion.db

/**
 * Destructuring goes by declaration order: component1 is id and component11 is syncStatus.
 * Reordering fields shifts these positions.
 */
data class SelectPendingCommentsSync(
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
