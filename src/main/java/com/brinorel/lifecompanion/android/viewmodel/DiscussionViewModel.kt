/*
 * Holds the discussion screen's state: topics, the selected topic with its comments and
 * participant profiles, accepted connections, user search results, admin and bot ids, and loading
 * and error flags. All of it lives in one MutableStateFlow that is replaced through copy on every
 * change. The init block starts coroutines that observe local topics, comments for the selected
 * topic, sync state, auth changes and sync-setting changes. Most loaders return at once while
 * SyncManager.isTransitioning is true. Writes go to the repository first, then refreshTopicInState
 * or loadComments rebuild the affected part of state from the repository.
 */
package com.brinorel.lifecompanion.android.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.models.DiscussionTopic
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.data.repository.ParticipantProfilesLoader
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import kotlin.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class DiscussionViewModel : ViewModel() {
    /**
     * These are internal vars, so code outside this class can swap them. Methods read the field on
     * each call, so a swap takes effect on their next call.
     */
    internal var repository = SupabaseConfig.discussionRepository
    internal var connectionRepo = SupabaseConfig.chatConnectionRepository
    private var usageRepository = SupabaseConfig.usageRepository
    
    /**
     * The user id is read once here. Later updates to currentUserId come from the auth collector
     * writing this internal state, and every writer copies the current value so that fields it
     * does not touch are kept.
     */
    internal val _uiState = MutableStateFlow(DiscussionUiState(currentUserId = SupabaseConfig.currentUserId))
    val uiState = _uiState.asStateFlow()

    /**
     * Each call below launches its own coroutine and returns at once, so the initial loads run
     * side by side and may finish in any order.
     */
    init {
        checkAdminRole()
        loadBotUserId()
        observeTopics()
        observeComments()
        loadConnections()
        
        viewModelScope.launch {
            // checkAdminRole skips its work during a transition, so the role is checked again each
            // time syncing reports false, including the first value if it is already false.
            SyncManager.isSyncing.collect { syncing ->
                if (!syncing) checkAdminRole()
            }
        }

        viewModelScope.launch {
            // Keeps the sync indicator and, after a sync, the selected topic's comments current.
            SyncManager.isSyncing.collect(SyncStateCollector(this@DiscussionViewModel))
        }
        
        viewModelScope.launch {
            // Any auth change can switch the user, so the user id and role are looked up again.
            SupabaseConfig.authFlow.collect(AuthenticatedUserCollector(this@DiscussionViewModel))
        }

        viewModelScope.launch {
            // Topics are reloaded from the repository whenever sync settings change, after the
            // repository references are renewed.
            SupabaseConfig.syncSettingsChanged.collect {
                // A new collector is created for each emission and called directly. loadTopics
                // runs only after emit returns, so it reads through whatever repository emit left
                // in place.
                SyncReadyCollector(this@DiscussionViewModel).emit(it)
                loadTopics()
            }
        }
    }

    private fun observeTopics() {
        viewModelScope.launch {
            // Each emission of local topics replaces the whole list, sorted newest first by
            // createdAt, and swaps the selected topic for its fresh copy.
            repository.getTopicsFlow().collect(TopicsCollector(this@DiscussionViewModel))
        }
    }

    private fun observeComments() {
        viewModelScope.launch {
            // React only when the selected topic changes; its comments are observed until the next
            // change, and with no selected topic the comment list is emptied.
            _uiState.map { it.selectedTopic?.id }.distinctUntilChanged().collectLatest { topicId ->
                observeCommentsForTopic(this@DiscussionViewModel, topicId)
            }
        }
    }

    /**
     * Guests are never admins. Any other user counts as admin when user_roles has at least one row
     * matching both their id and role "admin". The raw response "[]" means no rows and gives
     * false, and any error also gives false.
     */
    internal fun checkAdminRole() {
        if (SyncManager.isTransitioning.value) return
        
        viewModelScope.launch {
            try {
                val userId = SupabaseConfig.currentUserId
                if (userId == "GUEST") {
                    _uiState.value = _uiState.value.copy(isAdmin = false)
                    return@launch
                }
                
                // The two eq filters are combined, so a row for this user with another role does
                // not match.
                val response = SupabaseConfig.client.postgrest.from("user_roles").select {
                    filter {
                        eq("user_id", userId)
                        eq("role", "admin")
                    }
                }
                _uiState.value = _uiState.value.copy(
                    isAdmin = response.data != "[]"
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isAdmin = false)
            }
        }
    }

    /**
     * Reads the row whose key is ai_bot_user_id, decodes rows as string maps, and stores the first
     * row's "value". It stores null when there is no row. On failure the previous value stays.
     */
    private fun loadBotUserId() {
        viewModelScope.launch {
            try {
                val response = SupabaseConfig.client.postgrest.from("app_settings").select {
                    filter { eq("key", "ai_bot_user_id") }
                }
                val settings = response.decodeList<Map<String, String>>()
                _uiState.value = _uiState.value.copy(aiBotUserId = settings.firstOrNull()?.get("value"))
            } catch (e: Exception) { /* ignore */ }
        }
    }


    /**
     * isLoading is set before the read and cleared on both success and failure. On failure the old
     * topic list is kept.
     */
    fun loadTopics() {
        if (SyncManager.isTransitioning.value) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val topics = repository.getAll().sortedByDescending { it.createdAt }
                _uiState.value = _uiState.value.copy(topics = topics, isLoading = false)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * Only connections whose status is exactly "accepted" are kept. A failed read leaves the
     * previous list in place.
     */
    fun loadConnections() {
        if (SyncManager.isTransitioning.value) return
        viewModelScope.launch {
            try {
                val connections = connectionRepo.getAll().filter { it.status == "accepted" }
                _uiState.value = _uiState.value.copy(connections = connections)
            } catch (e: Exception) { }
        }
    }

    /**
     * A blank query clears the results without calling the server. Otherwise ilike with % on both
     * sides matches the text anywhere in the email, ignoring case, so "ann" matches "joANNe@…". A
     * failure clears isSearching but keeps the old results.
     */
    fun searchUsers(email: String) {
        if (email.isBlank()) {
            _uiState.value = _uiState.value.copy(searchResults = emptyList())
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSearching = true)
            try {
                val response = SupabaseConfig.client.postgrest.from("profiles").select {
                    filter { ilike("email", "%$email%") }
                }
                val results = response.decodeList<Profile>()
                _uiState.value = _uiState.value.copy(searchResults = results, isSearching = false)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isSearching = false)
            }
        }
    }

    fun selectTopic(topic: DiscussionTopic?) {
        // Profiles are cleared in the same update that changes the selection, so the previous
        // topic's participants never show under the new one. A null topic clears the selection,
        // and the comment observer then empties the comments.
        _uiState.value = _uiState.value.copy(
            selectedTopic = topic,
            participantProfiles = emptyList()
        )
        topic?.let { 
            loadParticipantProfiles(it.id, it.participants)
            SupabaseConfig.markTopicSeen(it.id)
            // The order matters: the topic is fetched from the server and its comments synced
            // before refreshTopicInState reads the repository, so state picks up the fresh server
            // copy.
            viewModelScope.launch {
                repository.refreshTopicFromServer(it.id)
                repository.syncCommentsForTopic(it.id)
                refreshTopicInState(it.id)
            }
        }
    }

    /**
     * Nothing happens for an empty id list. Profiles are always cached under topicId, but they
     * become the visible list only if that topic is still selected. For example, if the user
     * selects A and then B before A's profiles arrive, A's profiles are cached and B's list is
     * left alone.
     */
    fun loadParticipantProfiles(topicId: String, ids: List<String>) {
        if (ids.isEmpty()) return
        if (SyncManager.isTransitioning.value) return
        
        viewModelScope.launch {
            try {
                val profiles = ParticipantProfilesLoader(ids, repository).load()
                val newCache = _uiState.value.participantCache + (topicId to profiles)
                _uiState.value = _uiState.value.copy(
                    participantCache = newCache,
                    participantProfiles = if (_uiState.value.selectedTopic?.id == topicId) profiles else _uiState.value.participantProfiles
                )
            } catch (e: Exception) { }
        }
    }

    /**
     * Reloads every topic from the repository and picks the one with this id; if none matches,
     * nothing changes. A selected topic is replaced and its profiles are reloaded. A listed topic
     * is replaced in place and the list is re-sorted. A topic absent from the list is not added.
     */
    internal fun refreshTopicInState(topicId: String) {
        if (SyncManager.isTransitioning.value) return
        viewModelScope.launch {
            try {
                val updatedTopic = repository.getAll().find { it.id == topicId }
                updatedTopic?.let { topic ->
                    if (_uiState.value.selectedTopic?.id == topicId) {
                        _uiState.value = _uiState.value.copy(selectedTopic = topic)
                        loadParticipantProfiles(topicId, topic.participants)
                    }
                    val currentTopics = _uiState.value.topics.toMutableList()
                    val index = currentTopics.indexOfFirst { it.id == topicId }
                    if (index != -1) {
                        currentTopics[index] = topic
                        _uiState.value = _uiState.value.copy(
                            topics = currentTopics.sortedByDescending { it.createdAt }
                        )
                    }
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * Comments are ordered newest first by createdAt. A failure is only printed, and the current
     * comments stay.
     */
    fun loadComments(topicId: String) {
        if (SyncManager.isTransitioning.value) return
        viewModelScope.launch {
            try {
                val comments = repository.getComments(topicId).sortedByDescending { it.createdAt }
                // A late reply for a topic the user has left does not replace the selected topic's
                // comments.
                if (_uiState.value.selectedTopic?.id == topicId) _uiState.value = _uiState.value.copy(comments = comments)
            } catch (e: Exception) {
                println("DEBUG_DISC: Failed to load comments: ${e.message}")
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * The quota check runs before any upload, so a refused post uploads nothing. An image is
     * uploaded only when both bytes and a file name are given, and the call returns the public URL
     * and the local path as a pair. Usage is counted only after addComment returns. With usage 20
     * and limit 20, the message reads "Usage limit reached (20/20)…". The finally block runs on
     * every path, including a refusal.
     */
    fun postComment(topicId: String, content: String, imageBytes: ByteArray? = null, fileName: String? = null) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                // 1. Check usage quota
                val usage = usageRepository.checkUsage("Social Feature")
                
                // 2. Only proceed if allowed
                if (usage.allowed) {
                    // A failed quota check, upload or insert all land in the catch block with a
                    // "Post failed" message.
                    var imageUrl: String? = null
                    var localPath: String? = null
                    if (imageBytes != null && fileName != null) {
                        val result = repository.uploadImage(fileName, imageBytes)
                        imageUrl = result.first
                        localPath = result.second
                    }
                    repository.addComment(topicId, content, imageUrl, localPath)
                    
                    // 3. Increment usage after success
                    usageRepository.incrementUsage("Social Feature")
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Usage limit reached (${usage.usage}/${usage.limit}). Please try again later."
                    )
                }
            } catch (e: Exception) {
                println("DEBUG_DISC: Post comment failed: ${e.message}")
                _uiState.value = _uiState.value.copy(errorMessage = "Post failed: ${e.localizedMessage}")
            } finally {
                _uiState.value = _uiState.value.copy(isLoading = false)
                // Both reloads launch their own coroutines, so a new comment and an updated topic
                // reach state after isLoading is already false.
                loadComments(topicId)
                refreshTopicInState(topicId)
            }
        }
    }

    /**
     * Each user has at most one reaction per topic. Tapping the same type removes it, and tapping
     * another type replaces it. For example, a user with "like" who taps "love" loses "like" and
     * gains "love", with the id "temp" and an empty last field.
     */
    fun toggleTopicReaction(topicId: String, reactionType: String) {
        val userId = _uiState.value.currentUserId
        if (userId == "GUEST") return

        viewModelScope.launch {
            // Update locally (optimistic)
            val topic = (_uiState.value.topics.find { it.id == topicId } ?: _uiState.value.selectedTopic)
            topic?.let { currentTopic ->
                val reactions = currentTopic.reactions.toMutableList()
                val existing = reactions.find { it.userId == userId }
                if (existing?.reactionType == reactionType) {
                    reactions.remove(existing)
                } else {
                    if (existing != null) reactions.remove(existing)
                    reactions.add(com.brinorel.lifecompanion.data.models.DiscussionReaction("temp", topicId, userId, reactionType, ""))
                }
                val updatedTopic = currentTopic.copy(reactions = reactions)
                // Update list and selected topic
                val topics = _uiState.value.topics.toMutableList()
                val index = topics.indexOfFirst { it.id == topicId }
                if (index != -1) topics[index] = updatedTopic
                
                _uiState.value = _uiState.value.copy(
                    topics = topics.sortedByDescending { it.createdAt },
                    selectedTopic = if (_uiState.value.selectedTopic?.id == topicId) updatedTopic else _uiState.value.selectedTopic
                )
            }

            // Perform backend update
            try {
                repository.toggleTopicReaction(topicId, reactionType)
            } catch (e: Exception) {
                // A failed backend toggle ends here, so the repository is not read again.
                return@launch
            }

            // Reload the topic from the repository
            try {
                // After a successful toggle, the repository copy replaces the local one, including
                // the "temp" reaction.
                refreshTopicInState(topicId)
            } catch (e: Exception) {
                // Ignore, already updated locally
            }
        }
    }

    /**
     * This follows the same one-reaction-per-user rule as topic reactions, applied to a comment in
     * the current list. A comment not found there gets no local change, but the backend toggle
     * still runs.
     */
    fun toggleCommentReaction(commentId: String, reactionType: String, topicId: String) {
        val userId = _uiState.value.currentUserId
        if (userId == "GUEST") return

        viewModelScope.launch {
            // Update locally (optimistic)
            val comments = _uiState.value.comments.toMutableList()
            val commentIndex = comments.indexOfFirst { it.id == commentId }
            if (commentIndex != -1) {
                val comment = comments[commentIndex]
                val reactions = comment.reactions.toMutableList()
                val existing = reactions.find { it.userId == userId }
                if (existing?.reactionType == reactionType) {
                    reactions.remove(existing)
                } else {
                    if (existing != null) reactions.remove(existing)
                    reactions.add(com.brinorel.lifecompanion.data.models.DiscussionCommentReaction("temp", commentId, userId, reactionType, ""))
                }
                comments[commentIndex] = comment.copy(reactions = reactions)
                _uiState.value = _uiState.value.copy(comments = comments.sortedByDescending { it.createdAt })
            }

            // Perform backend update
            try {
                repository.toggleCommentReaction(commentId, reactionType)
            } catch (e: Exception) {
                return@launch
            }

            // Reload the comments from the repository
            try {
                // The reload keeps comments only if topicId is still the selected topic.
                loadComments(topicId)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Guests return before any state changes. Other users pass the same quota check as
     * postComment, and usage is counted only after createAndSave returns.
     */
    fun createTopic(
        title: String, 
        content: String, 
        isPublic: Boolean = true,
        imageBytes: ByteArray? = null, 
        fileName: String? = null, 
        participants: List<String> = emptyList()
    ) {
        viewModelScope.launch {
            val userId = SupabaseConfig.currentUserId
            if (userId == "GUEST") return@launch
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                // 1. Check usage quota
                val usage = usageRepository.checkUsage("Social Feature")
                
                // 2. Only proceed if allowed
                if (usage.allowed) {
                    // The id is made on the client, so the topic can be saved locally before any
                    // server round trip.
                    val topicId = UUID.randomUUID().toString()
                    var imageUrl: String? = null
                    var localPath: String? = null
                    if (imageBytes != null && fileName != null) {
                        val result = repository.uploadImage(fileName, imageBytes)
                        imageUrl = result.first
                        localPath = result.second
                    }
                    
                    // Only admins may create public topics
                    val finalIsPublic = if (_uiState.value.isAdmin) isPublic else false
                    
                    // Public topics have no participants; private ones always include the creator.
                    val finalParticipants = if (finalIsPublic) {
                        emptyList()
                    } else {
                        // distinct drops repeats, so a creator already in the list appears once.
                        // For example, [b, a] by a stays [b, a], and [b] by a becomes [b, a].
                        val all = (participants + userId).distinct()
                        all
                    }

                    // createdAt is stored as an Instant string, while updatedAt is stored as epoch
                    // millis. The two values come from separate currentTimeMillis calls.
                    // syncStatus PENDING_UPDATE is set on the new topic before createAndSave.
                    val newTopic = DiscussionTopic(
                        id = topicId,
                        userId = userId,
                        title = title,
                        content = content,
                        imageUrl = imageUrl,
                        localPath = localPath,
                        isPublic = finalIsPublic,
                        participants = finalParticipants,
                        createdAt = Instant.fromEpochMilliseconds(currentTimeMillis()).toString(),
                        updatedAt = currentTimeMillis(),
                        syncStatus = "PENDING_UPDATE"
                    )
                    repository.createAndSave(newTopic)
                    
                    // 3. Increment usage after success
                    usageRepository.incrementUsage("Social Feature")
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Usage limit reached (${usage.usage}/${usage.limit}). Please try again later."
                    )
                }
            } catch (e: Exception) { 
                println("DEBUG_DISC: Topic creation failed: ${e.message}")
                _uiState.value = _uiState.value.copy(errorMessage = "Topic creation failed: ${e.localizedMessage}")
            } finally {
                _uiState.value = _uiState.value.copy(isLoading = false)
                // The topic list is reloaded on success, on refusal and on failure alike, after
                // isLoading is cleared.
                loadTopics()
            }
        }
    }

    /**
     * Adds a participant to a topic.
     *
     * Updates the remote repository and refreshes the UI state.
     */
    fun addParticipant(topicId: String, userId: String) {
        // The topic is looked up in the list first, then in the selection, and the call is a no-op
        // when neither matches. A user who is already a participant is not added again.
        val topic = _uiState.value.topics.find { it.id == topicId } ?: _uiState.value.selectedTopic ?: return
        if (topic.participants.contains(userId)) return
        
        viewModelScope.launch {
            try {
                // If the repository call fails, the coroutine ends without refreshing state, so
                // the UI keeps the old participant list.
                repository.addParticipant(topic, userId)
            } catch (e: Exception) {
                return@launch
            }
            try {
                refreshTopicInState(topicId)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Unlike addParticipant, there is no membership check, so the repository is called even for a
     * user who is not a participant. A failure skips the refresh.
     */
    fun removeParticipant(topicId: String, userId: String) {
        val topic = _uiState.value.topics.find { it.id == topicId } ?: _uiState.value.selectedTopic ?: return
        viewModelScope.launch {
            try {
                repository.removeParticipant(topic, userId)
            } catch (_: Exception) {
                return@launch
            }
            try {
                refreshTopicInState(topicId)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * This runs synchronously on the caller's thread and passes the path straight to the current
     * repository.
     */
    fun getImageUrl(path: String): String = repository.getPublicImageUrl(path)
}
