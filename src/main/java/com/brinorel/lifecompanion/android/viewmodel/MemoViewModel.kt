/*
 * Holds a memo screen's list and dialog state in one StateFlow of MemoUiState, reading and writing
 * memos through a repository taken from SupabaseConfig. Each write (add, update, pin toggle,
 * delete) saves through the repository and then reloads the whole list with loadMemos rather than
 * patching the state in place. Auth changes, the end of a sync and sync-settings changes also
 * trigger reloads. All reloads are skipped while SyncManager reports a transition.
 */
package com.brinorel.lifecompanion.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.models.Memo
import com.brinorel.lifecompanion.data.repository.MemoRepository
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.UUID

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A var because a sync-settings change replaces it; every method reads it at call time, so
     * later calls use the new repository.
     */
    private var repository: MemoRepository = SupabaseConfig.getMemoRepository()


    private val _uiState = MutableStateFlow(MemoUiState())
    /**
     * Only this class writes _uiState, each time through copy so untouched fields carry over.
     */
    val uiState: StateFlow<MemoUiState> = _uiState


    init {
        loadMemos()

        viewModelScope.launch {
            // The authentication value is ignored; any emission just triggers a reload.
            SupabaseConfig.authFlow.collect { isAuthenticated ->
                if (SyncManager.isTransitioning.value) return@collect
                loadMemos()
            }
        }

        // Refresh memos when sync completes
        viewModelScope.launch {
            SyncManager.isSyncing.collect { syncing ->
                if (SyncManager.isTransitioning.value) return@collect
                // Reloads only on emissions where syncing is false, so a sync that finishes
                // refreshes the list.
                if (!syncing) {
                    loadMemos()
                }
            }
        }

        // Refresh repository when sync settings change
        viewModelScope.launch {
            SupabaseConfig.syncSettingsChanged.collect {
                if (SyncManager.isTransitioning.value) return@collect
                // Swapped before reloading so the reload reads from the newly selected repository.
                repository = SupabaseConfig.getMemoRepository()
                loadMemos()
            }
        }
    }

    fun loadMemos() {
        // Don't load while a sync transition is in progress
        if (SyncManager.isTransitioning.value) {
            // Returns without a reload, so a memo saved during a transition stays out of the list
            // until a later loadMemos.
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val dbMemos = repository.getAll()
                _uiState.value = _uiState.value.copy(
                    memos = dbMemos,
                    isLoading = false
                )
            } catch (e: Exception) {
                // On failure the previous memos stay in the state; only the loading flag is
                // cleared and the error is not recorded.
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    fun addMemo(title: String, content: String, color: String, tags: List<String>) {
        viewModelScope.launch {
            val id = UUID.randomUUID().toString()
            val memo = Memo(
                id = id,
                title = title,
                content = content,
                color = color,
                tags = tags,
                updatedAt = currentTimeMillis()
            )
            repository.save(memo)
            // Runs after save returns, since both are in the same coroutine, so the reload sees
            // the new memo.
            loadMemos()
        }
    }

    fun updateMemo(memo: Memo) {
        viewModelScope.launch {
            // Only updatedAt changes; every other field comes from the caller's memo.
            val updatedMemo = memo.copy(updatedAt = currentTimeMillis())
            repository.save(updatedMemo)
            loadMemos()
        }
    }

    fun togglePin(memo: Memo) {
        viewModelScope.launch {
            val updatedMemo = memo.copy(
                isPinned = !memo.isPinned,
                updatedAt = currentTimeMillis()
            )
            repository.save(updatedMemo)
            loadMemos()
        }
    }

    fun deleteMemo(memoId: String) {
        viewModelScope.launch {
            repository.delete(memoId)
            loadMemos()
        }
    }

    fun showAddDialog(memo: Memo? = null) {
        _uiState.value = _uiState.value.copy(showAddDialog = true, editingMemo = memo)
    }

    fun hideAddDialog() {
        // Clears editingMemo so the next plain open does not carry over the previous memo.
        _uiState.value = _uiState.value.copy(showAddDialog = false, editingMemo = null)
    }
}
