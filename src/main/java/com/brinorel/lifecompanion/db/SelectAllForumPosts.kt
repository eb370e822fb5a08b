/*
 * Holds one forum post row with three nullable profile columns; timestamp and likes are Long, and
 * equality compares all eleven properties.
 */
package com.brinorel.lifecompanion.db

public data class SelectAllForumPosts(
  public val id: String,
  public val authorId: String,
  public val authorName: String,
  public val authorAvatarUrl: String?,
  public val title: String,
  public val content: String,
  public val timestamp: Long,
  public val likes: Long,
  public val profileName: String?,
  public val profileNickname: String?,
  public val profileAvatar: String?,
)
