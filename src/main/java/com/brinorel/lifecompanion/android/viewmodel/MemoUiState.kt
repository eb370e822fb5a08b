/*
 * Immutable memo screen state: memos, loading flag, add-dialog visibility and an optional memo
 * being edited.
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.Memo

data class MemoUiState(
    val memos: List<Memo> = emptyList(),
    val isLoading: Boolean = false,
    val showAddDialog: Boolean = false,
    val editingMemo: Memo? = null
)
