package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.CoroutineScope

internal class SettingsChangedObserver(private val viewModel: SettingsViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        SupabaseConfig.syncSettingsChanged.collect {
            // The emitted value is ignored; any emission triggers a full refresh from config.
            viewModel.refreshUiStateFromConfig()
        }
    }
}
