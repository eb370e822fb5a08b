/*
 * Holds one chat message between sender and receiver, with a read flag stored as a Long, a
 * nullable image URL and local path, and a sync status.
 */
package com.brinorel.lifecompanion.db

data class DbChatMessage(
    val id: String,
    val senderId: String,
    val receiverId: String,
    val message: String,
    val isRead: Long,
    val imageUrl: String?,
    val localPath: String?,
    val timestamp: Long,
    val syncStatus: String,
)
