package com.brinorel.lifecompanion.db

/** A connection between two users. */
data class DbChatConnection(
    val id: String,
    val requesterId: String,  // user ID of the requester
    val recipientId: String, // user ID of the recipient
    val status: String,
    val updatedAt: Long,
    val syncStatus: String,
)
