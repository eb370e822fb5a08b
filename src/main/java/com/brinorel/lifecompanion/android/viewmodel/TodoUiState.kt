package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.TodoTask

/**
 * The defaults give an empty, idle list with no dialog open.
 */
data class TodoUiState(
    val tasks: List<TodoTask> = emptyList(),
    val isLoading: Boolean = false,
    val showAddDialog: Boolean = false,
    val editingTask: TodoTask? = null
)
