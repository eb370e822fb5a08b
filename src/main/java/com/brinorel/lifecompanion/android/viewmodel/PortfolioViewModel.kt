/*
 * Keeps the portfolio screen's state in a StateFlow that starts from the on-device cache and is
 * updated by refreshData from the network. Three collectors started in init reload or patch that
 * state when sign-in, default currency or language change. A refresh fetches accounts, balances,
 * exchange rates, holdings and a server summary, each on its own. It adds up the amounts in USD
 * and converts them once to the display currency. It then publishes the state, writes the USD
 * figures back to the cache and finally loads 90 days of closing prices for sparklines.
 */
package com.brinorel.lifecompanion.android.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.repository.CachedPortfolioSummary
import com.brinorel.lifecompanion.data.repository.FmsRepository
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlin.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PortfolioViewModel : ViewModel() {
    /**
     * Holds the running refresh so a new refreshData call can cancel it; at most one refresh
     * writes state at a time.
     */
    private var refreshJob: Job? = null
    /**
     * Built while the object is constructed, before init runs, so the first frame can show cached
     * figures without waiting for the network.
     */
    private val _uiState = MutableStateFlow(initialStateFromCache())
    val uiState: StateFlow<PortfolioUiState> = _uiState.asStateFlow()

    /**
     * A getter rather than a stored value, so each access reads whatever repository SupabaseConfig
     * holds at that moment.
     */
    private val repository: FmsRepository get() = SupabaseConfig.fmsRepository

    init {
        println("FMS_DEBUG: PortfolioViewModel INIT")
        viewModelScope.launch {
            // collectLatest drops an unfinished reload if auth changes again. A signed-out
            // emission leaves the current state untouched.
            SupabaseConfig.authFlow.collectLatest { isAuthenticated ->
                val currentUserId = SupabaseConfig.getPersistedUserId()
                if (isAuthenticated && currentUserId != null) {
                    // Reload state from cache
                    _uiState.value = initialStateFromCache()
                }
            }
        }

        viewModelScope.launch {
            // The cache reload rebuilds every amount in the new currency, but it also replaces any
            // fresher refreshed figures until the next refreshData.
            SupabaseConfig.defaultCurrencyState.collect { currency ->
                if (_uiState.value.currency != currency) {
                    _uiState.value = initialStateFromCache() // Refresh from cache for new currency
                }
            }
        }

        viewModelScope.launch {
            // Only the language field is patched, so the amounts and holdings stay as they are.
            SupabaseConfig.languageState.collect { lang ->
                _uiState.value = _uiState.value.copy(language = lang)
            }
        }
    }

    private fun initialStateFromCache(): PortfolioUiState {
        // We use a safe way to get the repository/caches
        val repo = try { SupabaseConfig.fmsRepository } catch (e: Exception) { return PortfolioUiState() }
        val validUserId = SupabaseConfig.getPersistedUserId()
        val targetCurrency = SupabaseConfig.defaultCurrency
        val lang = SupabaseConfig.selectedLanguage
        
        var initial = PortfolioUiState(currency = targetCurrency, language = lang)
        
        if (validUserId != null) {
            val summary = repo.getCachedPortfolioSummary(validUserId)
            val holdings = repo.getCachedHoldings(validUserId)
            // The cache holds USD amounts, shown in the default currency at the cached rates
            val rates = repo.getCachedExchangeRates()?.rates ?: emptyMap()
            
            // Missing summary fields count as 0.0, so cached holdings alone still produce a state
            // with zero totals.
            if (summary != null || holdings.isNotEmpty()) {
                initial = initial.copy(
                    holdings = holdings,
                    cashValue = convertFromBase(rates, summary?.cashValue ?: 0.0, targetCurrency),
                    securityValue = convertFromBase(rates, summary?.securityValue ?: 0.0, targetCurrency),
                    totalGain = convertFromBase(rates, summary?.totalGain ?: 0.0, targetCurrency),
                    totalInvested = convertFromBase(rates, summary?.totalInvested ?: 0.0, targetCurrency)
                )
            }
        }
        return initial
    }

    fun refreshData() {
        // Cancelling lets the check before publishing discard a slower, older refresh.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            val userId = SupabaseConfig.getPersistedUserId()
            if (userId == null) {
                // Without a persisted user nothing is fetched; loading stops and the sign-in
                // message is shown.
                _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "Please sign in")
                return@launch
            }

            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            try {
                // Runs outside the per-fetch fallbacks, so if it throws, control goes straight to
                // the outer catch and no fetch is made.
                SupabaseConfig.refreshAndCheckAuth()

                    // The final write copies from this snapshot, so fields it does not set keep
                    // the values they had here.
                    val currentState = _uiState.value
                    val cached = repository.getCachedPortfolioSummary(userId)
                    val targetCurrency = SupabaseConfig.defaultCurrency

                    // Each fetch falls back to null so partial data can still be shown
                    val accounts = try { repository.getAccounts(userId) } catch (e: Exception) { null }
                    val userBalances = try { repository.getFmsBalances() } catch (e: Exception) { null }
                    val rateResponse = try { repository.getExchangeRates() } catch (e: Exception) { null }
                    val holdingsFresh = try { repository.getPortfolio(userId) } catch (e: Exception) { null }
                    val rpcSummary = try { repository.getUserSummary(userId) } catch (e: Exception) { null }
                    val rates = rateResponse?.rates ?: emptyMap()

                    // Without balances (offline) cash and securities keep their cached figures
                    var cash = if (userBalances == null || accounts == null) cached?.cashValue ?: 0.0 else 0.0
                    var security = if (userBalances == null || accounts == null) cached?.securityValue ?: 0.0 else 0.0
                    // Gain and invested fall back from the server summary to the cache to the
                    // figures already on screen.
                    var gain = rpcSummary?.totalGain ?: cached?.totalGain ?: currentState.totalGain
                    var invested = rpcSummary?.totalInvested ?: cached?.totalInvested ?: currentState.totalInvested
                    var freshHoldings = holdingsFresh ?: currentState.holdings
                    // Decides below whether this refresh is complete enough to overwrite the
                    // cache.
                    var hasExactSummary = rpcSummary != null

                    if (userBalances != null && accounts != null) {
                        // The balance loop skips any balance whose account is not in this map,
                        // which also supplies each account's currency.
                        val accountCurrencyMap = accounts.associate { it.id to it.currency }
                        val seenBalances = mutableSetOf<String>()
                        var balanceGain = 0.0
                        var balanceInvested = 0.0

                        // Only the last balance entry of each known account is counted
                        userBalances.asReversed().forEach { balance ->
                            if (seenBalances.contains(balance.accountId) || !accountCurrencyMap.containsKey(balance.accountId)) return@forEach
                            // Walking the list in reverse means the entry recorded here is the
                            // last one for its account. Earlier entries for the same account are
                            // then skipped.
                            seenBalances.add(balance.accountId)

                            val currency = accountCurrencyMap[balance.accountId] ?: "USD"
                            cash += convertToBase(rates, balance.cash.toDouble(), currency)
                            security += convertToBase(rates, balance.security.toDouble(), currency)

                            // Gain and invested come from balances only when the server summary is
                            // missing.
                            if (rpcSummary == null) {
                                balanceGain += balance.gainMy
                                balanceInvested += convertToBase(rates, balance.investment.toDouble(), currency)
                            }
                        }

                        // A fetched account list with no matching balances leaves gain and
                        // invested untouched. An empty account list still counts as an exact
                        // (zero) result.
                        if (seenBalances.isNotEmpty() || accounts.isEmpty()) {
                            if (rpcSummary == null) {
                                gain = balanceGain
                                invested = balanceInvested
                            }
                            hasExactSummary = true
                        }
                    }

                    val displayTotalInvested = convertFromBase(rates, invested, targetCurrency)

                    val displayCash = convertFromBase(rates, cash, targetCurrency)
                    val displaySecurity = convertFromBase(rates, security, targetCurrency)
                    val displayGain = convertFromBase(rates, gain, targetCurrency)

                    // A refresh cancelled by a newer one got the fetches' fallbacks: the newer one writes
                    if (!isActive) return@launch
                    _uiState.value = currentState.copy(
                        isLoading = false,
                        holdings = freshHoldings,
                        cashValue = displayCash,
                        securityValue = displaySecurity,
                        totalGain = displayGain,
                        totalInvested = displayTotalInvested,
                        errorMessage = null
                    )

                    // Persist summary to cache for next startup
                    if (hasExactSummary || holdingsFresh != null) {
                        // Saves the USD aggregates rather than the display values, so
                        // initialStateFromCache can convert them to whatever currency is current
                        // at load time.
                        repository.savePortfolioCache(
                            userId = userId,
                            summary = CachedPortfolioSummary(
                                cashValue = cash,
                                securityValue = security,
                                totalGain = gain,
                                totalInvested = invested
                            ),
                            holdings = freshHoldings
                        )
                    }

                    // Fetch sparkline data
                    val symbols = freshHoldings.map { it.symbol }.distinct()
                    // With no holdings the refresh ends here and sparklineMap keeps its previous
                    // contents.
                    if (symbols.isEmpty()) return@launch
                    // 90 days × 86,400,000 ms per day = 7,776,000,000 ms.
                    val ninetyDaysMs = 7776000000L
                    val cutoff = Instant.fromEpochMilliseconds(currentTimeMillis() - ninetyDaysMs)
                    // The ISO instant is cut at "T", leaving the YYYY-MM-DD date part as the
                    // query's start.
                    val ninetyDaysAgo = cutoff.toString().split("T")[0]
                    
                    val sparklineData = try { repository.getSparklineData(symbols, ninetyDaysAgo) } catch (e: Exception) { emptyList() }
                    
                    if (sparklineData.isNotEmpty()) {
                        // Closing prices are grouped by symbol in the order returned, and null
                        // closes are dropped. The whole map is replaced, not merged.
                        val sparkMap = sparklineData.groupBy { it.symbol }.mapValues { entry -> 
                            entry.value.mapNotNull { it.close }
                        }
                        _uiState.value = _uiState.value.copy(sparklineMap = sparkMap)
                    }
            } catch (e: Exception) {
                // Also catches failures from the auth check, the cache read and the cache save,
                // all of which run outside the per-fetch fallbacks.
                println("FMS_DEBUG: Portfolio refresh failed: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    isLoading = false, 
                    errorMessage = "Update failed: ${e.localizedMessage}"
                )
            }
        }
    }

    // Amounts are aggregated in USD and converted to the display currency at the end
    private fun convertToBase(rates: Map<String, Map<String, Double>>, amount: Double, from: String): Double {
        // For example, with rates["EUR"]["USD"] = 1.1, 100 EUR becomes 110 USD. If only
        // rates["USD"]["EUR"] = 0.9 exists, 100 / 0.9 ≈ 111.1 is used instead. With neither rate,
        // the amount is returned unchanged.
        if (from == "USD") return amount
        val toUsdRate = rates[from]?.get("USD") ?: (1.0 / (rates["USD"]?.get(from) ?: 1.0))
        return amount * toUsdRate
    }

    private fun convertFromBase(rates: Map<String, Map<String, Double>>, amount: Double, to: String): Double {
        if (to == "USD") return amount
        // Only the USD→target rate is used; when it is missing the USD amount is shown unchanged
        // under the target currency.
        val fromUsdRate = rates["USD"]?.get(to) ?: 1.0
        return amount * fromUsdRate
    }
}
