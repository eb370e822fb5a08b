/*
 * Holds, as one immutable value, everything the discussion UI shows: topics, the open topic and
 * its comments, loading and search flags, the user's identity and role, connections, and
 * participant profiles, with a cache of profile lists keyed by string.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.ChatConnection
import com.brinorel.lifecompanion.data.models.DiscussionComment
import com.brinorel.lifecompanion.data.models.DiscussionTopic
import com.brinorel.lifecompanion.data.models.Profile

/**
 * Every field has a default, so DiscussionUiState() is an empty, idle state for user "GUEST"; a
 * null selectedTopic, aiBotUserId or errorMessage means none is set.
 */
data class DiscussionUiState(
    val topics: List<DiscussionTopic> = emptyList(),
    val selectedTopic: DiscussionTopic? = null,
    val comments: List<DiscussionComment> = emptyList(),
    val isLoading: Boolean = false,
    val isSyncing: Boolean = false,
    val currentUserId: String = "GUEST",
    val isAdmin: Boolean = false,
    val connections: List<ChatConnection> = emptyList(),
    val searchResults: List<Profile> = emptyList(),
    val isSearching: Boolean = false,
    val participantProfiles: List<Profile> = emptyList(),
    val participantCache: Map<String, List<Profile>> = emptyMap(),
    val aiBotUserId: String? = null,
    val errorMessage: String? = null
)
