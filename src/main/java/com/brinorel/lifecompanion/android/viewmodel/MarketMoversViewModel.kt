/*
 * Publishes the top buy and top sell movers to the UI through a StateFlow. State starts from
 * cached lists. Each refresh then checks the "Misc Features" quota, fetches both lists, counts one
 * use and writes the result. A quota denial or an exception becomes a pipe-delimited error string.
 * Starting a refresh cancels the one before it, so a superseded refresh skips its final write.
 */
package com.brinorel.lifecompanion.android.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.repository.FmsRepository
import com.brinorel.lifecompanion.data.repository.UsageRepository
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MarketMoversViewModel : ViewModel() {

    /**
     * Getters read SupabaseConfig on every access instead of holding one instance.
     */
    private val repository: FmsRepository get() = SupabaseConfig.fmsRepository
    private val usageRepository: UsageRepository get() = SupabaseConfig.usageRepository

    /**
     * Seeded during construction, so cached movers appear before any refresh finishes.
     */
    private val _uiState = MutableStateFlow(initialStateFromCache())
    val uiState: StateFlow<MarketMoversUiState> = _uiState.asStateFlow()

    private var refreshJob: Job? = null

    /**
     * Any exception while reading the cache yields the empty default state rather than failing
     * construction.
     */
    private fun initialStateFromCache(): MarketMoversUiState {
        return try {
            val buy = repository.getCachedMarketMovers("BUY")
            val sell = repository.getCachedMarketMovers("SELL")
            MarketMoversUiState(topBuy = buy, topSell = sell)
        } catch (_: Exception) {
            MarketMoversUiState()
        }
    }

    fun refresh() {
        // Cancelling first keeps two refreshes from racing to write the state.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, error = null)

            try {
                val status = usageRepository.checkUsage("Misc Features")
                if (!status.allowed) {
                    // Usage and limit travel inside the error text, e.g. usage 5 and limit 5 give
                    // "USAGE_LIMIT_ERROR|5|5", with no fetch made.
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = "USAGE_LIMIT_ERROR|${status.usage}|${status.limit}",
                        usageStatus = status
                    )
                    return@launch
                }

                // Refresh the auth session; failures are ignored
                try {
                    SupabaseConfig.refreshAndCheckAuth()
                } catch (_: Exception) { }

                // Both fetches run before incrementing usage, so a fetch that throws is not
                // counted.
                val top = repository.getTopBuy()
                val bottom = repository.getTopSell()

                // Increment usage
                usageRepository.incrementUsage("Misc Features")

                // A refresh cancelled by a newer one got the fetches' fallbacks: the newer one writes
                if (!isActive) return@launch
                // The usage shown is bumped locally instead of re-queried; usage 3 becomes 4.
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    topBuy = top,
                    topSell = bottom,
                    error = null,
                    usageStatus = status.copy(usage = status.usage + 1)
                )
            } catch (e: Exception) {
                // Cancellation exceptions also land here; isActive is then false, so the newer
                // refresh owns the state.
                if (!isActive) return@launch
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "REFRESH_FAILED|${e.localizedMessage}"
                )
            }
        }
    }
}
