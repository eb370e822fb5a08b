/*
 * Keeps the alerts screen state in one StateFlow, filled first from cached repository data and
 * then from live repository calls. refresh serializes live loads with a mutex and falls back to
 * the cache on failure, and each successful write calls it to reload. toggleSignals and saveAlert
 * change state before the repository call and restore the earlier value if that call throws. At
 * creation, the cache is loaded, a refresh runs when cached alerts or signals are empty, and the
 * cache is reloaded on every authFlow emission.
 */
package com.brinorel.lifecompanion.android.viewmodel.fms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.models.FmsAlert
import com.brinorel.lifecompanion.data.repository.FmsRepository
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AlertsViewModel : ViewModel() {

    private val repository: FmsRepository = SupabaseConfig.fmsRepository
    private val _uiState = MutableStateFlow(AlertsUiState())
    val uiState: StateFlow<AlertsUiState> = _uiState.asStateFlow()

    private fun loadCache(userId: String) {
        val cachedAlerts = repository.getCachedFmsAlerts(userId)
        val lang = SupabaseConfig.selectedLanguage
        val cachedCodes = repository.getCachedFmsCodes("ALERTS", listOf("ALERTTYPEID", "COMPARATOR", "DIRECTION"), lang)
        // Codes are grouped by their category field, so each category maps to its own mutable
        // list.
        val codesMap = cachedCodes.groupBy { it.category }.mapValues { it.value.toMutableList() }
        val cachedSignalsOn = repository.getCachedSignalsEnabled(userId)
        val cachedSignals = repository.getCachedStaData(emptyList(), true)

        _uiState.value = _uiState.value.copy(
            alerts = cachedAlerts,
            signals = cachedSignals,
            codes = codesMap,
            signalsEnabled = cachedSignalsOn
        )
    }

    /**
     * Held for the whole of a refresh, so a refresh launched while one is running returns at the
     * isLocked check.
     */
    private val refreshMutex = Mutex()

    fun refresh() {
        viewModelScope.launch {
            // Skip when a refresh is already running
            if (refreshMutex.isLocked) return@launch
            refreshMutex.withLock {
                // Without a persisted user id the load uses "GUEST", and the auth refresh below is
                // skipped.
                val userId = SupabaseConfig.getPersistedUserId() ?: "GUEST"
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)

                if (userId != "GUEST") {
                    // Auth refresh errors are ignored so that loading still goes ahead.
                    try { SupabaseConfig.refreshAndCheckAuth() } catch (_: Exception) {}
                }

                try {
                    val lang = SupabaseConfig.selectedLanguage
                    val alerts = repository.getFmsAlerts(userId)
                    val signalsOn = repository.getSignalsEnabled(userId)
                    // A failed signals fetch gives an empty list instead of failing the whole
                    // refresh.
                    val signals = try { repository.getMySignals() } catch (_: Exception) { emptyList() }
                    val codes = repository.getFmsCodes("ALERTS", listOf("ALERTTYPEID", "COMPARATOR", "DIRECTION"), lang)
                    val codesMap = codes.groupBy { it.category }.mapValues { it.value.toMutableList() }
                    
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        alerts = alerts,
                        signals = signals,
                        codes = codesMap,
                        signalsEnabled = signalsOn
                    )
                } catch (e: Exception) {
                    // Any other failure rebuilds state from the cache, clears isLoading and keeps
                    // the error message.
                    loadCache(userId)
                    _uiState.value = _uiState.value.copy(isLoading = false, error = e.localizedMessage)
                }
            }
        }
    }

    /**
     * The new value shows at once; if the repository update throws, the previous value is restored
     * along with the error.
     */
    fun toggleSignals(enabled: Boolean) {
        val userId = SupabaseConfig.getPersistedUserId() ?: "GUEST"
        val oldValue = _uiState.value.signalsEnabled
        _uiState.value = _uiState.value.copy(signalsEnabled = enabled)
        viewModelScope.launch {
            try {
                repository.updateSignalsEnabled(userId, enabled)
                if (enabled) refresh() else refresh()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(signalsEnabled = oldValue, error = e.localizedMessage)
            }
        }
    }

    fun saveAlert(alert: FmsAlert) {
        val oldAlerts = _uiState.value.alerts

        val currentAlerts = oldAlerts.map {
            // A saved alert (nonzero id) matches by id; an unsaved one (id 0) matches by symbol
            // and alertTypeId, e.g. an id-0 entry with the same symbol and type is replaced. An
            // alert that matches nothing is not added here and only appears after refresh.
            if ((it.id != 0 && it.id == alert.id) || (it.id == 0 && it.symbol == alert.symbol && it.alertTypeId == alert.alertTypeId)) alert else it
        }

        _uiState.value = _uiState.value.copy(alerts = currentAlerts)
        viewModelScope.launch {
            try {
                repository.saveFmsAlert(alert)
                refresh()
            } catch (e: Exception) {
                // Restores the list captured before the local replacement.
                _uiState.value = _uiState.value.copy(alerts = oldAlerts, error = e.localizedMessage)
            }
        }
    }

    /**
     * No local removal happens; the list changes only when the following refresh completes.
     */
    fun deleteAlert(alertId: Int) {
        viewModelScope.launch {
            try {
                repository.deleteFmsAlert(alertId)
                refresh()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = e.localizedMessage)
            }
        }
    }

    init {
        viewModelScope.launch {
            val userId = SupabaseConfig.getPersistedUserId() ?: "GUEST"
            loadCache(userId)
            // The network is only hit at start when the cache lacks alerts or signals.
            if (_uiState.value.alerts.isEmpty() || _uiState.value.signals.isEmpty()) {
                refresh()
            }
        }
        viewModelScope.launch {
            // Each auth emission reloads the cache for whichever user is persisted at that moment,
            // without a network refresh.
            SupabaseConfig.authFlow.collectLatest { 
                val userId = SupabaseConfig.getPersistedUserId() ?: "GUEST"
                loadCache(userId)
            }
        }
    }
}
