/*
 * Keeps the dashboard's UI state for one screen, first filled in from the repository's cached
 * market data, exchange rates and per-user stats, then replaced by a network refresh. Collectors
 * started in init watch sign-in, default currency and language, and either rebuild the state from
 * cache, clear it or patch one field. refreshData cancels the previous refresh before it starts
 * doRefresh. doRefresh fetches each source on its own, falls back field by field to cached or
 * current values, writes one new state and then caches the stats that were derived.
 */
package com.brinorel.lifecompanion.android.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.models.UserSummary
import com.brinorel.lifecompanion.data.repository.CachedStats
import com.brinorel.lifecompanion.data.repository.FmsRepository
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.utils.SupabaseConfig
import java.util.Calendar
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class DashboardViewModel : ViewModel() {
    /**
     * Read from SupabaseConfig on each access rather than stored, so a repository swapped there is
     * used by the next call.
     */
    private val repository: FmsRepository
        get() = SupabaseConfig.fmsRepository
    /**
     * Built at construction, so the first value collectors see already holds any cached data.
     */
    private val _uiState: MutableStateFlow<DashboardUiState> = MutableStateFlow(initialStateFromCache())
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()
    /**
     * Holds only the latest refresh, so refreshData can cancel it before starting another.
     */
    private var refreshJob: Job? = null

    init {
        println("FMS_DEBUG: DashboardViewModel INIT")
        viewModelScope.launch {
            // Refreshes at startup only when the cache gave no market data or a balance of exactly
            // 0.0, and only when a user id is persisted.
            if (uiState.value.marketData.isEmpty() || uiState.value.totalBalance == 0.0) {
                val uid = SupabaseConfig.getPersistedUserId()
                if (uid != null) refreshData()
            }
        }
        viewModelScope.launch {
            // collectLatest cancels the running block when a new auth value arrives. When isAuth
            // is true but no user id is persisted, neither branch runs and the state is left as it
            // is.
            SupabaseConfig.authFlow.collectLatest { isAuth ->
                val uid = SupabaseConfig.getPersistedUserId()
                if (isAuth && uid != null) {
                    // On sign-in the state is rebuilt from that user's cache, and the network is
                    // used only when the cached balance is 0.0.
                    val initial = initialStateFromCache()
                    _uiState.value = initial
                    if (initial.totalBalance == 0.0) {
                        refreshData()
                    }
                } else if (!isAuth) {
                    // On sign-out the per-user fields are dropped and only the shared market data
                    // and rates are loaded back.
                    _uiState.value = DashboardUiState(loading = false)
                    loadGlobalCache()
                }
            }
        }

        viewModelScope.launch {
            com.brinorel.lifecompanion.utils.SupabaseConfig.defaultCurrencyState
                .collect { newCurrency ->
                    if (_uiState.value.defaultCurrency != newCurrency) {
                        // A currency change rebuilds the whole state from cache instead of
                        // converting the amounts already shown.
                        _uiState.value = initialStateFromCache()
                    }
                }
        }

        viewModelScope.launch {
            SupabaseConfig.languageState.collect { newLang ->
                if (_uiState.value.language != newLang) {
                      // A language change patches only that field, so balances and flags are kept.
                      _uiState.value = _uiState.value.copy(language = newLang)
                 }
            }
        }
    }

    private fun initialStateFromCache(): DashboardUiState {
        // If reading the repository throws, the default state is returned with no cache, currency
        // or language applied.
        val currentRepo = try { SupabaseConfig.fmsRepository } catch (e: Exception) { return DashboardUiState() }
        val uid = SupabaseConfig.getPersistedUserId()
        val targetCurrency = com.brinorel.lifecompanion.utils.SupabaseConfig.defaultCurrency
        val lang = com.brinorel.lifecompanion.utils.SupabaseConfig.selectedLanguage

        var state = DashboardUiState(defaultCurrency = targetCurrency, language = lang)

        val md = currentRepo.getCachedMarketData()
        val ratesResp = currentRepo.getCachedExchangeRates()
        val usdBases = ratesResp?.rates ?: emptyMap()
        // An empty market-data cache and a missing rates response leave the defaults in place
        // instead of overwriting them.
        if (md.isNotEmpty()) state = state.copy(marketData = md)
        if (ratesResp != null) {
            state = state.copy(
                exchangeRates = usdBases,
                ratesLastUpdated = ratesResp.lastUpdated,
                ratesSource = ratesResp.source
            )
        }

        // Per-user stats are applied only when a user id is persisted and a cached entry exists
        // for it.
        if (uid != null) {
            val cached = currentRepo.getCachedDashboardStats(uid)
            if (cached != null) {
                state = state.copy(
                    totalBalance = cached.totalBalance,
                    monthlyReturn = cached.monthlyReturn,
                    yearlyReturn = cached.yearlyReturn,
                    activeAccounts = cached.activeAccounts,
                    totalInvested = cached.totalInvested,
                    transCnt = cached.summary.transCnt,
                    alertCnt = cached.summary.alertCnt,
                    bestPerformer = cached.summary.bestP,
                    worstPerformer = cached.summary.worstP,
                    mostTraded = cached.summary.mostTraded,
                    trialDaysLeft = cached.trialDaysLeft,
                    isTrialActive = cached.isTrialActive
                )
            }
        }
        return state
    }

    /**
     * Looks up the rate under rates["USD"][target] and multiplies, so a rate of 0.9 turns 100 into
     * 90; a missing rate counts as 1.0.
     */
    private fun convertFromBase(targetCurrency: String, rates: Map<String, Map<String, Double>>, amount: Double): Double {
        if (targetCurrency == "USD") return amount
        val rateBase = rates["USD"]?.get(targetCurrency) ?: 1.0
        return amount * rateBase
    }

    /**
     * Replaces only the shared fields; when no rates are cached, the timestamp and source become
     * empty strings.
     */
    private fun loadGlobalCache() {
        val marketData = repository.getCachedMarketData()
        val ratesResp = repository.getCachedExchangeRates()
        val usdBases = ratesResp?.rates ?: emptyMap()
        _uiState.value = _uiState.value.copy(
            loading = false,
            marketData = marketData,
            exchangeRates = usdBases,
            ratesLastUpdated = ratesResp?.lastUpdated ?: "",
            ratesSource = ratesResp?.source ?: ""
        )
    }

    fun refreshData() {
        // Cancels the running refresh so only the newest one writes state.
        refreshJob?.cancel()
        refreshJob =
            viewModelScope.launch {
                val uid = SupabaseConfig.getPersistedUserId()
                if (uid == null) {
                    // Without a persisted user, no fetch happens and an error message is set
                    // instead.
                    _uiState.value = _uiState.value.copy(loading = false, error = "Please sign in")
                    return@launch
                }
                doRefresh(uid)
            }
    }

    @OptIn(ExperimentalTime::class)
    private suspend fun doRefresh(uid: String) {
        _uiState.value = _uiState.value.copy(loading = true, error = null)

        try {
            // Called outside the per-call try blocks, so if it throws, the outer catch handles it
            // and nothing is fetched.
            com.brinorel.lifecompanion.utils.SupabaseConfig.refreshAndCheckAuth()
            // Fields not set in the final copy come from this snapshot, taken after loading was
            // set, not from updates made while the fetches run.
            val currentState = _uiState.value
            val cached = repository.getCachedDashboardStats(uid)
            val targetCurrency = com.brinorel.lifecompanion.utils.SupabaseConfig.defaultCurrency
            
            // Each call has its own try, so one failing source gives null and its fields fall back
            // later, while the other sources still update.
            val accounts = try {
                repository.getAccounts(uid)
            } catch (e: Exception) {
                null
            }
            val userBalances = try {
                repository.getFmsBalances()
            } catch (e: Exception) {
                null
            }
            val ratesResponse = try {
                repository.getExchangeRates()
            } catch (e: Exception) {
                null
            }
            val marketData = try {
                repository.getMarketData()
            } catch (e: Exception) {
                null
            }
            val summary = try {
                repository.getUserSummary(uid)
            } catch (e: Exception) {
                null
            }
            val sub = try {
                repository.getActiveSubscription(uid)
            } catch (e: Exception) {
                null
            }

            // Wealth Return calculation using st_gain_cumulative
            val now = Calendar.getInstance()
            // Calendar.MONTH is zero-based, so 1 is added and the result padded to two digits:
            // MONTH 2 gives "-03-01".
            val firstDayOfMonth = "${now.get(Calendar.YEAR)}-${(now.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}-01"
            val firstDayOfYear = "${now.get(Calendar.YEAR)}-01-01"

            val gainAtStartOfMonth = try { repository.getStGainCumulative(uid, firstDayOfMonth) } catch (e: Exception) { null }
            val gainAtStartOfYear = try { repository.getStGainCumulative(uid, firstDayOfYear) } catch (e: Exception) { null }
            // The call with a null date is used as the current cumulative gain that the period
            // starts are subtracted from.
            val currentGain = try { repository.getStGainCumulative(uid, null) } catch (e: Exception) { null }

            // Falls back from the fresh summary to the cached one, and then to a summary built
            // from the current state.
            val summaryObj = summary ?: cached?.summary ?: UserSummary(
                currentState.transCnt, currentState.alertCnt, currentState.worstPerformer, currentState.bestPerformer, currentState.mostTraded
            )

            val rates = ratesResponse?.rates ?: currentState.exchangeRates
            var nw = summaryObj.netWorth
            var ti = summaryObj.totalInvested
            var balanceUpdated = summary != null

            // Balances are summed locally only when the server summary is missing but both the
            // accounts and the balances loaded.
            if (summary == null && userBalances != null && accounts != null) {
                val isNwInitialized = !(nw == 0.0 && ti == 0.0)
                // With no accounts and earlier non-zero totals, those totals are kept instead of
                // being replaced by zero.
                if (accounts.isEmpty() && isNwInitialized) {
                    // Skip
                } else {
                    val accountToCurrency = accounts.associate { it.id to it.currency }
                    var freshNw = 0.0
                    var freshTi = 0.0
                    val processed = mutableSetOf<String>()
                    // Walks backwards and counts each account once, so the last entry per account
                    // wins: for [A1, B, A2], A2 and B are summed and A1 is skipped. Balances for
                    // accounts not in the list are ignored.
                    for (i in userBalances.indices.reversed()) {
                        val balance = userBalances[i]
                        if (!processed.contains(balance.accountId) && accountToCurrency.containsKey(balance.accountId)) {
                            processed.add(balance.accountId)
                            val curr = accountToCurrency[balance.accountId] ?: "USD"
                            // Each amount is converted from its account's currency to USD, and an
                            // account with no currency counts as USD.
                            freshNw += convertToBase(rates, balance.equity.toDouble(), curr)
                            freshTi += convertToBase(rates, balance.investment.toDouble(), curr)
                        }
                    }
                    // If accounts exist but none matched a balance, the earlier totals are kept
                    // and balanceUpdated stays false.
                    if (processed.isEmpty() && accounts.isNotEmpty()) {
                        // Skip
                    } else {
                        nw = freshNw
                        ti = freshTi
                        balanceUpdated = true
                    }
                }
            }

            var mr = summaryObj.monthlyReturn
            var yr = summaryObj.yearlyReturn
            // Returns are derived only without a server summary: a current gain of 1500 against
            // 1200 at the start of the month gives a monthly return of 300.
            if (summary == null && currentGain != null) {
                if (gainAtStartOfMonth != null) {
                    mr = currentGain - gainAtStartOfMonth
                }
                if (gainAtStartOfYear != null) {
                    yr = currentGain - gainAtStartOfYear
                }
            }
            val md = marketData ?: currentState.marketData

            var trialDays = currentState.trialDaysLeft
            var trialActive = currentState.isTrialActive
            sub?.expiresAt?.let { expiresAt ->
                try {
                    val end = Instant.parse(expiresAt).toEpochMilliseconds()
                    // Integer division floors to whole days, so 2.5 days left gives 2. A zero or
                    // negative result, or an unparsable date, keeps the earlier trial values.
                    val diff = ((end - currentTimeMillis()) / (1000 * 60 * 60 * 24)).toInt()
                    if (diff > 0) {
                        trialDays = diff
                        trialActive = true
                    }
                } catch (e: Exception) {}
            }

            // A cancelled refresh got its calls' nulls from the cancellation: the newer one writes
            if (!currentCoroutineContext().isActive) return
            _uiState.value = currentState.copy(
                loading = false,
                totalBalance = nw,
                monthlyReturn = mr,
                yearlyReturn = yr,
                activeAccounts = if (summary != null) summary.accountCnt else accounts?.size ?: cached?.activeAccounts ?: currentState.activeAccounts,
                totalInvested = ti,
                transCnt = summaryObj.transCnt,
                alertCnt = summaryObj.alertCnt,
                bestPerformer = summaryObj.bestP,
                worstPerformer = summaryObj.worstP,
                mostTraded = summaryObj.mostTraded,
                marketData = md,
                exchangeRates = rates,
                ratesLastUpdated = ratesResponse?.lastUpdated ?: currentState.ratesLastUpdated,
                ratesSource = ratesResponse?.source ?: currentState.ratesSource,
                trialDaysLeft = trialDays,
                isTrialActive = trialActive,
                error = null,
                defaultCurrency = targetCurrency,
                language = com.brinorel.lifecompanion.utils.SupabaseConfig.selectedLanguage
            )
            // Stats are cached only when at least one value came from the network, so a refresh
            // where every fetch failed does not overwrite the cache.
            if (balanceUpdated || marketData != null || summary != null || currentGain != null) {
                repository.saveDashboardStats(uid, CachedStats(
                    nw, mr, yr, accounts?.size ?: cached?.activeAccounts ?: currentState.activeAccounts, ti, summaryObj, trialDays, trialActive
                ))
            }
        } catch (e: Exception) {
            // Catches failures outside the per-call tries, such as the auth check or saving stats;
            // loading is cleared and the earlier data stays visible.
            println("FMS_DEBUG: Dashboard refresh failed: ${e.message}")
            _uiState.value = _uiState.value.copy(loading = false, error = "Refresh failed: ${e.localizedMessage}")
        }
    }
    /**
     * Prefers a direct rates[from]["USD"] entry, else inverts rates["USD"][from], else 1.0: with
     * only USD→EUR at 0.8, 100 EUR gives 125.
     */
    private fun convertToBase(rates: Map<String, Map<String, Double>>, amount: Double, from: String): Double {
        if (from == "USD") return amount
        val toUsd = rates[from]?.get("USD") ?: (1.0 / (rates["USD"]?.get(from) ?: 1.0))
        return amount * toUsd
    }
    /**
     * Multiplies by rates["USD"][to]: at 0.8, 100 USD gives 80. A missing rate counts as 1.0,
     * leaving the amount unchanged.
     */
    private fun convertFromBase(rates: Map<String, Map<String, Double>>, amount: Double, to: String): Double {
        if (to == "USD") return amount
        val fromUsd = rates["USD"]?.get(to) ?: 1.0
        return amount * fromUsd
    }
}
