/*
 * Holds one result row of comment data, followed by three nullable profile columns.
 */
package com.brinorel.lifecompanion.db

/**
 * Timestamps and syncStatus are plain strings, and reactionsJson is unparsed text; equality as a
 * data class compares all fifteen properties.
 */
public data class SelectAllComments(
  public val id: String,
  public val topicId: String,
  public val userId: String,
  public val content: String,
  public val imageUrl: String?,
  public val localPath: String?,
  public val createdAt: String,
  public val updatedAt: String,
  public val authorName: String?,
  public val authorAvatarUrl: String?,
  public val syncStatus: String,
  public val reactionsJson: String?,
  public val profileName: String?,
  public val profileNickname: String?,
  public val profileAvatar: String?,
)
