/*
 * Keeps the chat screen's state in one StateFlow, reloading the connection list and the open
 * conversation from repositories taken from SupabaseConfig. The init block loads data and AI
 * settings once, then starts three collectors that react to auth changes, to the end of a sync and
 * to changed sync settings; each collector ignores events while SyncManager reports a transition.
 * User actions run in viewModelScope, call the chat repository and then either refresh local state
 * or ask SyncManager for a sync. Exceptions are caught and only printed or dropped, so a failed
 * action leaves the state as it was.
 */
package com.brinorel.lifecompanion.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.android.ui.saveImageToPersistentStorage
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class ChatViewModel(private val application: Application) : AndroidViewModel(application) {
    /**
     * These are vars because the settings collector swaps all three; refreshData and the actions
     * read whichever instances are current when they run.
     */
    private var connectionRepo = SupabaseConfig.chatConnectionRepository
    private var messageRepo = SupabaseConfig.chatMessageRepository
    private var chatRepo = SupabaseConfig.chatRepository

    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState = _uiState.asStateFlow()

    init {
        refreshData()
        loadAiConfig()

        viewModelScope.launch {
            SupabaseConfig.authFlow.collect {
                if (SyncManager.isTransitioning.value) return@collect
                // With no persisted id the user becomes "GUEST"; sendMessage and sendImage refuse
                // to send as this id.
                val uid = SupabaseConfig.getPersistedUserId() ?: "GUEST"
                _uiState.value = _uiState.value.copy(currentUser = Profile(uid, email = SupabaseConfig.getCurrentUserEmail()))
                refreshData()
                loadAiConfig()
            }
        }

        viewModelScope.launch {
            // Refreshes only on false values of isSyncing, so the list is reloaded after a sync
            // and not when one starts.
            SyncManager.isSyncing.collect { syncing ->
                if (SyncManager.isTransitioning.value) return@collect
                if (!syncing) {
                    refreshData()
                    // Sync finished. If we are in a chat with someone, mark it as seen.
                    _uiState.value.selectedUser?.let { SupabaseConfig.markChatSeen(it.id) }
                }
            }
        }

        viewModelScope.launch {
            SupabaseConfig.syncSettingsChanged.collect {
                if (SyncManager.isTransitioning.value) return@collect
                // Repositories are swapped before refreshData so the reload reads from the newly
                // configured sources.
                connectionRepo = SupabaseConfig.chatConnectionRepository
                messageRepo = SupabaseConfig.chatMessageRepository
                chatRepo = SupabaseConfig.chatRepository
                refreshData()
            }
        }
    }

    private fun loadAiConfig() {
        viewModelScope.launch {
            try {
                // Takes only the first matching row; a missing row leaves botId null, which turns
                // off every bot comparison below.
                val botSetting = SupabaseConfig.client.postgrest["app_settings"].select {
                    filter { eq("key", "ai_bot_user_id") }
                }.decodeList<JsonObject>().firstOrNull()
                val botId = botSetting?.get("value")?.jsonPrimitive?.contentOrNull

                val feature = SupabaseConfig.client.postgrest["pro_features"].select {
                    filter { eq("name", "AI Chat Assistant") }
                }.decodeList<JsonObject>().firstOrNull()
                // A missing feature row, or a value that is not a JSON boolean, counts as
                // disabled.
                val enabled = feature?.get("is_enabled")?.jsonPrimitive?.booleanOrNull ?: false

                // Both AI fields are written in one update; on any exception neither changes and
                // earlier values remain.
                _uiState.update { it.copy(aiEnabled = enabled, botUserId = botId) }
            } catch (e: Exception) {
                println("DEBUG_CHAT: AI Config error: ${e.message}")
            }
        }
    }

    private fun refreshData() {
        // Checked before launching, so nothing is queued during a transition.
        if (SyncManager.isTransitioning.value) return
        viewModelScope.launch {
            try {
                val uid = SupabaseConfig.getPersistedUserId() ?: "GUEST"
                val conns = connectionRepo.getAll()
                val currentSelected = _uiState.value.selectedUser
                
                // Messages load only for an open conversation; with none selected the list is
                // emptied.
                val msgs = if (currentSelected != null) {
                    chatRepo.getMessagesFromLocal(uid, currentSelected.id)
                } else emptyList()
                
                // The AI counts as thinking only when the bot chat is open and the newest message
                // is the user's own, e.g. the user sent last gives true, the bot replied last
                // gives false, and an empty list gives false.
                val isBotThinking = currentSelected != null && 
                    _uiState.value.botUserId != null &&
                    currentSelected.id == _uiState.value.botUserId && 
                    msgs.isNotEmpty() && 
                    msgs.last().senderId == uid
                
                _uiState.value = _uiState.value.copy(
                    connections = conns, 
                    messages = msgs,
                    isAiThinking = isBotThinking
                )
            } catch (_: Exception) {}
        }
    }

    /**
     * Closing a chat (non-null to null) marks the old chat seen; opening one marks the new chat
     * seen.
     */
    fun selectUser(user: Profile?) {
        val oldUser = _uiState.value.selectedUser
        if (oldUser != null && user == null) {
            SupabaseConfig.markChatSeen(oldUser.id)
        }
        
        // Messages are cleared at once so the previous conversation is not shown while the
        // asynchronous refresh loads the new one.
        _uiState.value = _uiState.value.copy(selectedUser = user, messages = emptyList())
        if (user != null) {
            refreshData()
            SupabaseConfig.markChatSeen(user.id)
        }
    }

    fun sendMessage(text: String, imageUrl: String? = null, localPath: String? = null) {
        // An image message may have blank text, which is how sendImage sends its upload.
        if (text.isBlank() && imageUrl == null) return
        
        viewModelScope.launch {
            try {
                // Each gate returns silently: no current or selected user, a guest sender, or a
                // denied usage check ends the send with no message.
                val myId = _uiState.value.currentUser?.id ?: return@launch
                val otherId = _uiState.value.selectedUser?.id ?: return@launch
                
                if (myId == "GUEST") return@launch

                // Social feature limit check
                val socialCheck = SupabaseConfig.usageRepository.checkUsage("Social Feature")
                if (!socialCheck.allowed) {
                    return@launch
                }

                // AI Limit Check (Only if messaging the AI)
                if (otherId == _uiState.value.botUserId) {
                    val aiCheck = SupabaseConfig.usageRepository.checkUsage("AI Chat Assistant")
                    if (!aiCheck.allowed) {
                        return@launch
                    }
                }
                
                // Usage counters are raised only after this call returns; if it throws, neither
                // counter changes.
                chatRepo.sendMessage(myId, otherId, text, imageUrl, localPath)
                
                // Increment Social usage limit
                SupabaseConfig.usageRepository.incrementUsage("Social Feature")
                
                // The bot id is read again from state, so a config load between the check and here
                // could change which counters rise.
                if (otherId == _uiState.value.botUserId) {
                    SupabaseConfig.usageRepository.incrementUsage("AI Chat Assistant")
                }
                
                // A sync is requested before the local reload so the sent message goes out
                // promptly.
                SyncManager.syncNow()
                refreshData()
            } catch (e: Exception) {
                println("DEBUG_CHAT: Send failed: ${e.message}")
            }
        }
    }

    fun sendImage(fileName: String, bytes: ByteArray) {
        viewModelScope.launch {
            val myId = _uiState.value.currentUser?.id ?: return@launch
            if (myId == "GUEST") return@launch
            // The flag covers only the save and upload; sendMessage starts its own coroutine, so
            // the flag can reset before that message is sent.
            _uiState.value = _uiState.value.copy(isFetchingMessages = true)
            // The image is written locally before upload; if the upload returns null no message is
            // sent, while the local copy stays saved.
            try {
                // First save locally
                val localPath = saveImageToPersistentStorage(application, bytes)
                
                // Then upload to cloud
                chatRepo.uploadChatImage(myId, fileName, bytes)?.let { url ->
                    sendMessage("", url, localPath)
                }
            } catch (e: Exception) {
                println("DEBUG_CHAT: Image error: ${e.message}")
            } finally {
                _uiState.value = _uiState.value.copy(isFetchingMessages = false)
            }
        }
    }

    fun editMessage(messageId: String, newText: String) {
        viewModelScope.launch {
            try {
                // The message list reloads only after a successful edit; a failure is printed and
                // the list stays as it was.
                chatRepo.editMessage(messageId, newText)
                refreshData()
            } catch (e: Exception) {
                println("DEBUG_CHAT: Edit failed: ${e.message}")
            }
        }
    }

    fun deleteMessage(messageId: String) {
        viewModelScope.launch {
            try {
                // Same pattern as editing: reload on success, print on failure.
                chatRepo.deleteMessage(messageId)
                refreshData()
            } catch (e: Exception) {
                println("DEBUG_CHAT: Delete failed: ${e.message}")
            }
        }
    }

    fun searchUsers(query: String) {
        // The term is stored first so the UI shows it even when results are cleared.
        _uiState.value = _uiState.value.copy(searchTerm = query)
        if (query.isBlank()) { 
            _uiState.value = _uiState.value.copy(availableUsers = emptyList())
            return 
        }
        viewModelScope.launch {
            try {
                val myId = _uiState.value.currentUser?.id ?: return@launch
                // Results leave out anyone in a connection whose status is not "rejected", e.g. a
                // pending request to X hides X, while a rejected one lets X appear again.
                val results = chatRepo.searchUsers(query, myId)
                // Exclude users who already take part in a connection that was not rejected
                val filtered = results.filter { res ->
                    _uiState.value.connections.none { (it.requesterId == res.id || it.recipientId == res.id) && it.status != "rejected" }
                }
                _uiState.value = _uiState.value.copy(availableUsers = filtered)
            } catch (_: Exception) {}
        }
    }

    fun updateConnectionStatus(connectionId: String, status: String) {
        viewModelScope.launch {
            try {
                // No local refresh here; the connection list changes when a later refresh runs,
                // such as the one the isSyncing collector starts.
                chatRepo.updateConnectionStatus(connectionId, status)
                SyncManager.syncNow()
            } catch (_: Exception) {}
        }
    }

    fun sendInvite(userId: String) {
        viewModelScope.launch {
            try {
                // Without a current user no invite is sent, and repository errors are dropped
                // silently.
                val myId = _uiState.value.currentUser?.id ?: return@launch
                chatRepo.sendInvite(myId, userId)
                SyncManager.syncNow()
            } catch (_: Exception) {}
        }
    }
}
