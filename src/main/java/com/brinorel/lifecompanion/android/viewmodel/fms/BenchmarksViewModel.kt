/*
 * Drives a benchmarks screen through one StateFlow of BenchmarksUiState. Construction seeds that
 * state from the repository's cache, and runs a network refresh only when the cache gave no
 * benchmarks. refresh() and selectSymbol() each check a usage quota before fetching from the
 * network, and count one use only after the fetch succeeds. Every update replaces the state with a
 * copy, so fields a step doesn't touch keep their values.
 */
package com.brinorel.lifecompanion.android.viewmodel.fms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class BenchmarksViewModel : ViewModel() {
    /**
     * Both are getters, so SupabaseConfig is read on every access rather than once at
     * construction.
     */
    private val repository get() = SupabaseConfig.fmsRepository
    private val usageRepository get() = SupabaseConfig.usageRepository
    
    private val _uiState = MutableStateFlow(initialStateFromCache())
    val uiState: StateFlow<BenchmarksUiState> = _uiState.asStateFlow()

    private fun initialStateFromCache(): BenchmarksUiState {
        // Without a repository there is nothing cached to show
        val repo = try {
            // Reading this getter may throw, and any exception at this point yields a default
            // state.
            repository
        } catch (e: Exception) {
            return BenchmarksUiState()
        }
        val lang = SupabaseConfig.selectedLanguage
        val benchmarks = repo.getCachedBenchmarks(lang)
        
        // The start date is today minus 365 days in the device's time zone, written as an ISO date
        // string such as 2023-04-01.
        val oneYearAgo = Instant.fromEpochMilliseconds(
            currentTimeMillis() - 365.toDuration(DurationUnit.DAYS).inWholeMilliseconds
        ).toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
        val history = repo.getCachedBenchmarkHistory(null, oneYearAgo)
        // Closes keep their history order within each symbol: rows A, B, A give A with the first
        // and third closes and B with the second.
        val chartData = history.groupBy { it.symbol }.mapValues { (_, values) -> values.map { it.close } }
        
        return BenchmarksUiState(
            benchmarks = benchmarks,
            sparklines = chartData,
            language = lang
        )
    }

    init {
        // Runs only when the cache had no benchmarks, so a cached screen costs no quota at
        // startup.
        if (_uiState.value.benchmarks.isEmpty()) {
            refresh()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Loading is set before the quota check, so the limit branch must clear it again.
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            try {
                val usageStatus = usageRepository.checkUsage("Misc Features")
                if (!usageStatus.allowed) {
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = "USAGE_LIMIT_ERROR|${usageStatus.usage}|${usageStatus.limit}",
                        usageStatus = usageStatus
                    )
                    return@launch
                }

                val lang = _uiState.value.language
                val benchmarks = repository.getBenchmarks(lang)
                
                // Fetch last 1 year of history for all symbols
                val oneYearAgo = Instant.fromEpochMilliseconds(
                    currentTimeMillis() - 365.toDuration(DurationUnit.DAYS).inWholeMilliseconds
                ).toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
                
                val history = repository.getBenchmarkHistory(null, oneYearAgo)
                val chartData = history.groupBy { it.symbol }.mapValues { (_, values) -> values.map { it.close } }
                
                // Reached only if both fetches returned without throwing, so a failed fetch is not
                // counted.
                usageRepository.incrementUsage("Misc Features")
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    benchmarks = benchmarks,
                    sparklines = chartData,
                    usageStatus = usageStatus.copy(usage = usageStatus.usage + 1)
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(loading = false, error = e.localizedMessage)
            }
        }
    }

    fun selectSymbol(symbol: String?) {
        // Picking the current symbol again deselects it, and so does passing null when nothing is
        // selected.
        if (_uiState.value.selectedSymbol == symbol) {
            _uiState.value = _uiState.value.copy(selectedSymbol = null, chartData = emptyList())
            return
        }
        
        if (symbol == null) {
            _uiState.value = _uiState.value.copy(selectedSymbol = null, chartData = emptyList(), error = null)
            return
        }

        // Loading is set before the coroutine starts, so the UI shows it at once.
        _uiState.value = _uiState.value.copy(selectedSymbol = symbol, chartLoading = true, error = null)
        viewModelScope.launch {
            try {
                // Looks back 7300 days from today, about twenty years, for a single symbol's
                // chart.
                val calculatedStartDate = Instant.fromEpochMilliseconds(
                    currentTimeMillis() - 7300.toDuration(DurationUnit.DAYS).inWholeMilliseconds
                ).toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
                
                // Try cache first
                val cachedHistory = repository.getCachedBenchmarkHistory(symbol, calculatedStartDate)
                // Any cached chart is shown before the quota check, so a user over the limit still
                // sees it.
                if (cachedHistory.isNotEmpty()) {
                    _uiState.value = _uiState.value.copy(chartData = cachedHistory)
                }
                
                val usageStatus = usageRepository.checkUsage("Benchmarks")
                if (!usageStatus.allowed) {
                    _uiState.value = _uiState.value.copy(
                        chartLoading = false,
                        error = "USAGE_LIMIT_ERROR|${usageStatus.usage}|${usageStatus.limit}",
                        usageStatus = usageStatus
                    )
                    return@launch
                }

                val history = repository.getBenchmarkHistory(symbol, calculatedStartDate)
                // Counted before the selection check, so a fetch whose result is dropped still
                // uses quota.
                usageRepository.incrementUsage("Benchmarks")
                // A symbol chosen or cleared meanwhile keeps its own chart
                if (_uiState.value.selectedSymbol != symbol) return@launch
                _uiState.value = _uiState.value.copy(
                    chartData = history, 
                    chartLoading = false,
                    usageStatus = usageStatus.copy(usage = usageStatus.usage + 1)
                )
            } catch (e: Exception) {
                // When a chart is already on screen, for example from the cache, the failure is
                // not shown.
                if (_uiState.value.chartData.isEmpty()) {
                    _uiState.value = _uiState.value.copy(chartLoading = false, error = e.localizedMessage)
                } else {
                    _uiState.value = _uiState.value.copy(chartLoading = false)
                }
            }
        }
    }
}
