/*
 * Holds an immutable snapshot of the chat screen: the user's profile and connections, the open
 * conversation, and flags for loading and AI replies.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.ChatConnection
import com.brinorel.lifecompanion.data.models.ChatMessage
import com.brinorel.lifecompanion.data.models.Profile

/**
 * The three nullable fields start as null, and every list and the search text start empty.
 */
data class ChatUiState(
    val currentUser: Profile? = null,
    val connections: List<ChatConnection> = emptyList(),
    val availableUsers: List<Profile> = emptyList(),
    val selectedUser: Profile? = null,
    val messages: List<ChatMessage> = emptyList(),
    val isLoading: Boolean = false,
    val isFetchingMessages: Boolean = false,
    val searchTerm: String = "",
    val aiEnabled: Boolean = false,
    val botUserId: String? = null,
    val isAiThinking: Boolean = false
)
