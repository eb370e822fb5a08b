/*
 * One memo row with text content, tags, Long pin and delete flags, and sync status.
 */
package com.brinorel.lifecompanion.db

data class Memo(
    val id: String,
    val title: String,
    val content: String,
    val tags: String,
    val isPinned: Long,
    val color: String,
    val lastModifiedLocal: Long,
    val syncStatus: String,
    val isDeleted: Long
)
