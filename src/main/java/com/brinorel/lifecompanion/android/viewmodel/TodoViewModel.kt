/*
 * Holds the to-do screen state in a StateFlow and refreshes its task list from a repository after
 * every write, and whenever auth, sync or sync settings emit. Each write runs in viewModelScope,
 * saves or deletes through the repository, and then calls loadTasks, which replaces the whole
 * list. Every refresh is skipped while SyncManager reports a transition. The dialog methods only
 * change UI flags and never touch the repository.
 */
package com.brinorel.lifecompanion.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.models.Priority
import com.brinorel.lifecompanion.data.models.TodoTask
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.TodoRepository
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.utils.SupabaseConfig
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TodoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A var because observeSettingsChanges swaps it, and later loads read from the new instance.
     */
    private var repository: TodoRepository = SupabaseConfig.getTodoRepository()

    private val _uiState = MutableStateFlow(TodoUiState())
    val uiState: StateFlow<TodoUiState> = _uiState

    init {
        loadTasks()
        // Reloads on each auth emission unless a transition is in progress.
        viewModelScope.launch {
            SupabaseConfig.authFlow.collect {
                if (SyncManager.isTransitioning.value) return@collect
                loadTasks()
            }
        }
        observeSyncStatus()
        observeSettingsChanges()
    }

    private fun observeSyncStatus() {
        viewModelScope.launch {
            SyncManager.isSyncing.collect { isSyncing ->
                if (SyncManager.isTransitioning.value) return@collect
                // Reloads only when syncing turns false, so the list is read after a sync finishes
                // rather than when it starts.
                if (!isSyncing) {
                    loadTasks()
                }
            }
        }
    }

    private fun observeSettingsChanges() {
        viewModelScope.launch {
            SupabaseConfig.syncSettingsChanged.collect {
                if (SyncManager.isTransitioning.value) return@collect
                // The repository is fetched again before loading, so this load already reads from
                // the newly selected source.
                repository = SupabaseConfig.getTodoRepository()
                loadTasks()
            }
        }
    }

    fun loadTasks() {
        // Checked before launching, so a call made during a transition is dropped, not deferred.
        if (SyncManager.isTransitioning.value) return
        viewModelScope.launch {
            // Both paths below reset isLoading to false.
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val tasks = repository.getAll()
                _uiState.value = _uiState.value.copy(
                    tasks = tasks,
                    isLoading = false
                )
            } catch (e: Exception) {
                // The error is swallowed and the previous task list stays in place.
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    fun addTask(title: String, description: String, priority: Priority, dueDate: Long?) {
        viewModelScope.launch {
            // A fresh random UUID is used, so each call adds a new task even if the title repeats.
            val task = TodoTask(
                id = UUID.randomUUID().toString(),
                title = title,
                description = description,
                isCompleted = false,
                dueDate = dueDate,
                priority = priority,
                updatedAt = currentTimeMillis()
            )
            repository.save(task)
            // Runs only after save returns, so the reload sees the new task.
            loadTasks()
        }
    }

    fun updateTask(task: TodoTask) {
        viewModelScope.launch {
            // Stamps updatedAt with the current time before saving.
            repository.save(task.copy(updatedAt = currentTimeMillis()))
            loadTasks()
        }
    }

    fun deleteTask(taskId: String) {
        viewModelScope.launch {
            repository.delete(taskId)
            loadTasks()
        }
    }

    fun toggleTaskCompletion(task: TodoTask) {
        viewModelScope.launch {
            val updatedTask = task.copy(
                isCompleted = !task.isCompleted,
                updatedAt = currentTimeMillis()
            )
            repository.save(updatedTask)
            loadTasks()
        }
    }

    /**
     * A passed task is stored as editingTask, and the default null leaves no task set.
     */
    fun showAddDialog(task: TodoTask? = null) {
        _uiState.value = _uiState.value.copy(showAddDialog = true, editingTask = task)
    }

    fun hideAddDialog() {
        // Clears editingTask so the next open does not show a stale task.
        _uiState.value = _uiState.value.copy(showAddDialog = false, editingTask = null)
    }
}
