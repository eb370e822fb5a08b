package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for repository change signals.
 * Reinitializes repository references and reloads connections unless a sync transition is in progress.
 */
class SyncReadyCollector(
    private val viewModel: DiscussionViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Skipped during a sync transition, so repositories keep their current references.
        if (SyncManager.isTransitioning.value) return
        // Both repositories are replaced before loadConnections runs.
        viewModel.repository = SupabaseConfig.discussionRepository
        viewModel.connectionRepo = SupabaseConfig.chatConnectionRepository
        viewModel.loadConnections()
    }
}
