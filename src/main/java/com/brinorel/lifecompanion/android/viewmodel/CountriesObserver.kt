package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class CountriesObserver(private val viewModel: SettingsViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Collection starts only after initialize() returns; if it throws, the country list is
        // never observed.
        SupabaseConfig.countryRepository.initialize()
        SupabaseConfig.countryRepository.countries.collectLatest { list ->
            viewModel._uiState.value = viewModel._uiState.value.copy(countries = list)
        }
    }
}
