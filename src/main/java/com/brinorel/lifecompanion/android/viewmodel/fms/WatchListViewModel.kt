/*
 * Keeps the watch-list screen's state in one StateFlow and keeps it in step with a repository of
 * list types, watched symbols and per-symbol details. On creation it shows cached data at once,
 * then reloads from cache each time the auth or language flow emits. refresh checks usage, fetches
 * types and the list over the network, records the use, then loads stats, STA data and 90-day
 * sparklines for the selected type. Add, note edits and removals write through the repository and
 * then call refresh, so the screen shows the change only after that reload finishes.
 */
package com.brinorel.lifecompanion.android.viewmodel.fms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.models.WatchListItem
import com.brinorel.lifecompanion.data.models.WatchListType
import com.brinorel.lifecompanion.data.repository.FmsRepository
import com.brinorel.lifecompanion.data.repository.UsageRepository
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class WatchListViewModel : ViewModel() {
    /**
     * Filled synchronously from cache, so the first collector sees data before any coroutine runs.
     */
    private val _uiState: MutableStateFlow<WatchListUiState> = MutableStateFlow(initialStateFromCache())
    val uiState: StateFlow<WatchListUiState> = _uiState.asStateFlow()

    /**
     * A getter with no backing field, so each access reads SupabaseConfig again; this is also why
     * _uiState's initializer can use it even though it is declared above.
     */
    private val repository: FmsRepository
        get() = SupabaseConfig.fmsRepository

    private val usageRepository: UsageRepository
        get() = SupabaseConfig.usageRepository

    /**
     * Uses "GUEST" when no user is persisted and selects the first type; any exception gives a
     * default WatchListUiState instead of failing construction.
     */
    private fun initialStateFromCache(): WatchListUiState {
        return try {
            val userId = SupabaseConfig.getPersistedUserId() ?: "GUEST"
            val lang = SupabaseConfig.selectedLanguage
            val types = repository.getCachedWatchListTypes(lang)
            val watchlist = repository.getCachedWatchList(userId)
            WatchListUiState(
                types = types,
                watchlist = watchlist,
                selectedTypeCode = if (types.isNotEmpty()) types[0].code else "",
                currentLanguage = lang
            )
        } catch (e: Exception) {
            WatchListUiState()
        }
    }

    init {
        // This coroutine reads the selectedTypeCode the cache initializer has already set, so the
        // first details come from cache without network access.
        fetchDetails(fromCacheOnly = true)
        viewModelScope.launch {
            // combine emits once both flows have a value and again on each change; the auth value
            // itself is ignored and the user id is re-read from persisted storage.
            combine(
                SupabaseConfig.authFlow,
                SupabaseConfig.languageState
            ) { _, lang -> 
                val userId = SupabaseConfig.getPersistedUserId() ?: "GUEST"
                userId to lang
            }.collectLatest { (userId, lang) ->
                loadCache(userId, lang)
            }
        }
    }

    /**
     * Returns false and leaves state untouched when both caches are empty. Otherwise the current
     * type is kept unless it is empty, e.g. "" with types [("1", ...)] becomes "1". Any error is
     * cleared, and details are re-derived from cache.
     */
    private fun loadCache(userId: String, lang: String): Boolean {
        val types = repository.getCachedWatchListTypes(lang)
        val watchlist = repository.getCachedWatchList(userId)
        if (types.isEmpty() && watchlist.isEmpty()) return false

        val currentType = _uiState.value.selectedTypeCode
        _uiState.value = _uiState.value.copy(
            types = types,
            watchlist = watchlist,
            selectedTypeCode = if (currentType.isEmpty() && types.isNotEmpty()) types[0].code else currentType,
            currentLanguage = lang,
            error = null
        )
        fetchDetails(fromCacheOnly = true)
        return true
    }

    fun refresh() {
        viewModelScope.launch {
            val userId = SupabaseConfig.getPersistedUserId() ?: "GUEST"
            val lang = SupabaseConfig.selectedLanguage
            
            // Loading starts before the usage check, so the limit branch must clear it itself.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            try {
                // 1. Usage check
                val status = usageRepository.checkUsage("Misc Features")
                // The error packs usage and limit after pipes; usage 5 with limit 5 gives
                // "USAGE_LIMIT_ERROR|5|5".
                if (!status.allowed) {
                    _uiState.value = _uiState.value.copy(
                        error = "USAGE_LIMIT_ERROR|${status.usage}|${status.limit}",
                        usageStatus = status,
                        isLoading = false
                    )
                    return@launch
                }

                // 2. Refresh Session
                if (userId != "GUEST") {
                    // Failures are swallowed so the fetch goes on with whatever session exists.
                    try { SupabaseConfig.refreshAndCheckAuth() } catch (e: Exception) { }
                }

                // 3. Fetch
                val networkTypes = repository.getWatchListTypes(lang)
                // Checked in order: an empty network result keeps existing types; if there are
                // none and the language is "English", the eight built-in types are used; otherwise
                // the network list is used even when it is empty.
                val types = if (networkTypes.isEmpty() && _uiState.value.types.isNotEmpty()) {
                    _uiState.value.types // keep existing types
                } else if (networkTypes.isEmpty() && lang == "English") {
                    listOf(
                        WatchListType("1", "Bull (Long term)"),
                        WatchListType("2", "Bull (Mid-term)"),
                        WatchListType("3", "Bull (Short term)"),
                        WatchListType("4", "Bear (Long term)"),
                        WatchListType("5", "Bear (Mid-term)"),
                        WatchListType("6", "Bear (Short term)"),
                        WatchListType("7", "Ad hoc"),
                        WatchListType("8", "Other")
                    )
                } else networkTypes
                
                val networkWatchlist = repository.getWatchList(userId, lang)
                // An empty network list replaces a non-empty one only for guests; a signed-in user
                // keeps the existing items.
                val watchlist = if (networkWatchlist.isEmpty() && _uiState.value.watchlist.isNotEmpty() && userId != "GUEST") {
                    println("FMS_DEBUG: Watchlist refresh returned empty, keeping existing data (Suspicion Guard)")
                    _uiState.value.watchlist
                } else networkWatchlist
                
                val currentType = _uiState.value.selectedTypeCode
                // usageStatus shows the incremented count before incrementUsage runs; a checked
                // usage of 3 is shown as 4.
                _uiState.value = _uiState.value.copy(
                    types = types,
                    watchlist = watchlist,
                    currentLanguage = lang,
                    selectedTypeCode = if (currentType.isEmpty() && types.isNotEmpty()) types[0].code else currentType,
                    usageStatus = status.copy(usage = status.usage + 1)
                )

                // 4. Increment
                usageRepository.incrementUsage("Misc Features")

                // 5. Details (stats, STA data, sparklines)
                fetchDetailsInternal(fromCacheOnly = false)
                
                // 6. All done
                _uiState.value = _uiState.value.copy(isLoading = false)

            } catch (e: Exception) {
                // Covers the usage check, both fetches and the increment; the message is prefixed
                // with "REFRESH_FAILED|".
                _uiState.value = _uiState.value.copy(
                    error = "REFRESH_FAILED|${e.localizedMessage}",
                    isLoading = false
                )
            }
        }
    }

    /**
     * State is updated first so the details fetch filters by the new code; details come from the
     * network because fromCacheOnly defaults to false.
     */
    fun selectType(typeCode: String) {
        _uiState.value = _uiState.value.copy(selectedTypeCode = typeCode)
        fetchDetails()
    }

    /**
     * Works only on items of the selected type. With no symbols, all three detail fields are
     * cleared and nothing is fetched.
     */
    private suspend fun fetchDetailsInternal(fromCacheOnly: Boolean = false) {
        val currentType = _uiState.value.selectedTypeCode
        val filteredWatchlist = _uiState.value.watchlist.filter { it.typeCode == currentType }
        val symbols = filteredWatchlist.map { it.symbol }.toSet() // Use Set for O(1) lookup

        if (symbols.isEmpty()) {
            _uiState.value = _uiState.value.copy(
                filteredWatchlistStats = emptyList(),
                filteredWatchlistStaData = emptyList(),
                sparklineData = emptyMap()
            )
            return
        }

        try {
            val symbolsList = symbols.toList()
            val stats = if (fromCacheOnly) repository.getCachedSymbolStats(symbolsList) else repository.getSymbolStats(symbolsList)
            val staData = if (fromCacheOnly) repository.getCachedStaData(symbolsList) else repository.getStaData(symbolsList)

            // Cutoff is now minus 90 days, converted to the system time zone and formatted as an
            // ISO date string for the sparkline query.
            val ninetyDaysAgo = Instant.fromEpochMilliseconds(currentTimeMillis() - 90.toDuration(DurationUnit.DAYS).inWholeMilliseconds)
                .toLocalDateTime(TimeZone.currentSystemDefault())
                .date.toString()

            val sparkRows = if (fromCacheOnly) repository.getCachedSparklineData(symbolsList, ninetyDaysAgo) 
                            else repository.getSparklineData(symbolsList, ninetyDaysAgo)

            // Results are filtered again to the requested symbols; sparkline rows are grouped per
            // symbol, null closes are dropped, and the rows keep the order the repository
            // returned.
            val finalStats = stats.filter { it.symbol in symbols }
            val finalStaData = staData.filter { it.symbol in symbols }
            val sparklineDataMap = sparkRows.filter { it.symbol in symbols }
                .groupBy { it.symbol }
                .mapValues { entry -> entry.value.mapNotNull { it.close } }

            _uiState.value = _uiState.value.copy(
                filteredWatchlistStats = finalStats,
                filteredWatchlistStaData = finalStaData,
                sparklineData = sparklineDataMap
            )
        } catch (e: Exception) {
            // Only logged, so the previous detail values stay on screen.
            println("FMS_DEBUG: fetchDetails failed: ${e.message}")
        }
    }

    /**
     * Fire-and-forget wrapper for non-suspending callers; the caller does not wait for the result.
     */
    private fun fetchDetails(fromCacheOnly: Boolean = false) {
        viewModelScope.launch {
            fetchDetailsInternal(fromCacheOnly)
        }
    }

    fun addToWatchList(symbol: String, note: String) {
        // Unlike refresh, there is no "GUEST" fallback: without a persisted user, or with no type
        // selected, the call does nothing.
        val userId = SupabaseConfig.getPersistedUserId() ?: return
        val typeCode = _uiState.value.selectedTypeCode
        if (typeCode.isEmpty()) return

        viewModelScope.launch {
            try {
                repository.addToWatchList(userId, typeCode, symbol, note)
                // refresh launches its own coroutine, so this one ends at once, and refresh
                // failures are reported by refresh's own catch.
                refresh()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = e.localizedMessage)
            }
        }
    }

    fun updateNote(item: WatchListItem, note: String) {
        val userId = SupabaseConfig.getPersistedUserId() ?: return
        viewModelScope.launch {
            try {
                // The item's own type code is used, not the selected one, so the note lands on the
                // row that was passed in.
                repository.updateWatchListNote(userId, item.typeCode, item.symbol, note)
                refresh()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = e.localizedMessage)
            }
        }
    }

    fun removeFromWatchList(item: WatchListItem) {
        val userId = SupabaseConfig.getPersistedUserId() ?: return
        viewModelScope.launch {
            try {
                // Like updateNote, this targets the item's own type code and symbol, then reloads.
                repository.removeFromWatchList(userId, item.typeCode, item.symbol)
                refresh()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = e.localizedMessage)
            }
        }
    }
}
