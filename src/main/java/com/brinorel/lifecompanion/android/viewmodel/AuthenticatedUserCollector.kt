package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for authentication state changes.
 * Updates currentUserId, checks admin role, and loads connections on every authentication change.
 */
class AuthenticatedUserCollector(
    private val viewModel: DiscussionViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted flag is ignored; the user id is always re-read, so both sign-in and sign-out
        // update it.
        val newUserId = SupabaseConfig.currentUserId
        // Stored before the role check and connection load run.
        viewModel._uiState.value = viewModel._uiState.value.copy(currentUserId = newUserId)
        viewModel.checkAdminRole()
        viewModel.loadConnections()
    }
}
