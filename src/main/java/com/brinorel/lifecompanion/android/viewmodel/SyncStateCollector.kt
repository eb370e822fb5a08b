package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.repository.SyncManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for sync state changes.
 * Updates UI sync indicator and, when sync completes, syncs the selected topic's comments and refreshes the topic.
 */
class SyncStateCollector(
    private val viewModel: DiscussionViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(isSyncing: Boolean) {
        // While a sync transition is in progress the emission is dropped entirely, so the
        // indicator is not updated and no comment sync runs.
        if (SyncManager.isTransitioning.value) return
        viewModel._uiState.value = viewModel._uiState.value.copy(isSyncing = isSyncing)
        if (!isSyncing) {
            val selectedTopic = viewModel.uiState.value.selectedTopic
            if (selectedTopic != null) {
                // Comments are synced first so the topic refresh runs only after that sync
                // returns.
                viewModel.repository.syncCommentsForTopic(selectedTopic.id)
                viewModel.refreshTopicInState(selectedTopic.id)
            }
        }
    }
}
