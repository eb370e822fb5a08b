package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.CoroutineScope

internal class LanguageObserver(private val viewModel: SettingsViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        SupabaseConfig.languageState.collect {
            // Each language emission rebuilds UI state from config; the emitted value itself is
            // unused.
            viewModel.refreshUiStateFromConfig()
        }
    }
}
