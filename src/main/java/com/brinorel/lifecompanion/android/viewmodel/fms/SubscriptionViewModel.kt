/*
 * Loads the signed-in user's active subscription, the supported coins and the plan prices into one
 * immutable UI state, then drives a crypto checkout. Picking a plan and a coin produces a coin
 * amount. Submitting a transaction hash records a payment, and verifying that payment reloads the
 * subscription. Every change replaces `_uiState` with a copy of the current value, and the UI
 * reads it through `uiState`. Coroutines launched in `viewModelScope` interleave at suspension
 * points, so each copy keeps whatever the other coroutines have written by then.
 */
package com.brinorel.lifecompanion.android.viewmodel.fms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.models.AppSetting
import com.brinorel.lifecompanion.data.models.CryptoPayment
import com.brinorel.lifecompanion.data.models.Subscription
import com.brinorel.lifecompanion.data.models.SupportedCrypto
import com.brinorel.lifecompanion.data.repository.FmsRepository
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SubscriptionViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(SubscriptionUiState())
    val uiState: StateFlow<SubscriptionUiState> = _uiState.asStateFlow()

    /**
     * Reads `SupabaseConfig.fmsRepository` on every access instead of caching it in the view
     * model.
     */
    private val repository: FmsRepository
        get() = SupabaseConfig.fmsRepository

    init {
        // Runs once at construction. Without a persisted user, the state keeps its defaults.
        loadData()
    }

    private fun loadData() {
        // With no persisted user id, nothing is loaded and no error is shown.
        val userId = SupabaseConfig.getPersistedUserId() ?: return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val sub = repository.getActiveSubscription(userId)
                val cryptos = repository.getSupportedCryptos()
                // These keys are the only ones `parseSettings` reads. Any key the backend lacks
                // falls back to a default.
                val keys = listOf(
                    "pro_price_usd", "pro_yearly_price_usd", "advanced_price_usd", 
                    "advanced_yearly_price_usd", "free_trial_days", "paid_subscription_days"
                )
                val settings = repository.getAppSettings(keys)
                val prices = parseSettings(settings)

                // Copying keeps `selectedPlan`, `selectedCrypto` and the other fields the user
                // already set while this load was running.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    cryptos = cryptos,
                    subscription = sub,
                    planPrices = prices
                )
            } catch (e: Exception) {
                // An exception from any of the three repository calls keeps the earlier data and
                // shows the exception's message.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.localizedMessage
                )
            }
        }
    }

    private fun parseSettings(settings: List<AppSetting>): PlanPrices {
        // If a key appears twice, `associate` keeps the last value.
        val map = settings.associate { it.key to it.value }
        // A missing or unparsable value uses the default. For example, a `pro_price_usd` of "abc"
        // gives 9.99.
        return PlanPrices(
            proMonthly = map["pro_price_usd"]?.toDoubleOrNull() ?: 9.99,
            proYearly = map["pro_yearly_price_usd"]?.toDoubleOrNull() ?: 99.0,
            advMonthly = map["advanced_price_usd"]?.toDoubleOrNull() ?: 24.99,
            advYearly = map["advanced_yearly_price_usd"]?.toDoubleOrNull() ?: 249.0,
            freeTrialDays = map["free_trial_days"]?.toIntOrNull() ?: 28,
            paidSubscriptionDays = map["paid_subscription_days"]?.toIntOrNull() ?: 365
        )
    }

    /**
     * When a coin is already chosen, this calls `selectCrypto` again so the quoted coin amount
     * follows the new plan's price.
     */
    fun selectPlan(plan: String) {
        _uiState.value = _uiState.value.copy(selectedPlan = plan)
        // Recalculate price if crypto already selected
        _uiState.value.selectedCrypto?.let { selectCrypto(it) }
    }

    fun selectCrypto(crypto: SupportedCrypto) {
        // Clears the old quote first, so a quote for a different plan or coin is never shown. If
        // the lookup fails, the quote stays null.
        _uiState.value = _uiState.value.copy(selectedCrypto = crypto, selectedCryptoPrice = null)
        
        viewModelScope.launch {
            val state = _uiState.value
            // An empty or unrecognised plan string is priced as pro yearly.
            val planUsd = when (state.selectedPlan) {
                "pro-monthly" -> state.planPrices.proMonthly
                "pro-yearly" -> state.planPrices.proYearly
                "advanced-monthly" -> state.planPrices.advMonthly
                "advanced-yearly" -> state.planPrices.advYearly
                else -> state.planPrices.proYearly
            }
            
            // Stablecoins are treated as one-to-one with USD, so no price lookup is needed.
            if (crypto.symbol == "USDT" || crypto.symbol == "USDC") {
                _uiState.value = _uiState.value.copy(selectedCryptoPrice = planUsd)
            } else {
                // Builds a ticker such as "BTC-USD" from the coin symbol.
                val yahooSymbol = "${crypto.symbol}-USD"
                val price = repository.getSymbolLastPrice(yahooSymbol)
                // A null, zero or negative price leaves the quote null, which also avoids dividing
                // by zero.
                if (price != null && price > 0) {
                    val cryptoAmount = planUsd / price
                    // Rounds up to eight decimals so the amount never falls short of the USD
                    // price. For example, 10 / 3 = 3.333333333… becomes 333333333.33 after
                    // multiplying, 333333334 after the ceiling, and 3.33333334 in the end.
                    _uiState.value = _uiState.value.copy(selectedCryptoPrice = Math.ceil(cryptoAmount * 100_000_000) / 100_000_000)
                }
            }
        }
    }

    /**
     * Returns silently if there is no user, no chosen coin, a non-numeric amount or a blank hash.
     */
    fun submitPayment(amount: String, txHash: String) {
        val userId = SupabaseConfig.getPersistedUserId() ?: return
        val crypto = _uiState.value.selectedCrypto ?: return
        val amountVal = amount.toDoubleOrNull() ?: return
        if (txHash.isBlank()) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSubmitting = true, error = null)
            
            val state = _uiState.value
            // Uses the same plan-to-price mapping as `selectCrypto`. The recorded USD amount is
            // the plan price, not the entered amount times a quote.
            val planUsd = when (state.selectedPlan) {
                "pro-monthly" -> state.planPrices.proMonthly
                "pro-yearly" -> state.planPrices.proYearly
                "advanced-monthly" -> state.planPrices.advMonthly
                "advanced-yearly" -> state.planPrices.advYearly
                else -> state.planPrices.proYearly
            }

            val payment = CryptoPayment(
                userId = userId,
                cryptoId = crypto.id,
                transactionHash = txHash,
                amountCrypto = amountVal,
                amountUsd = planUsd,
                walletAddress = crypto.walletAddress,
                plan = state.selectedPlan
            )
            
            val result = repository.submitCryptoPayment(payment)
            if (result != null) {
                // Stores the new payment id as a string, which `verifyPayment` uses when called
                // without an argument.
                _uiState.value = _uiState.value.copy(isSubmitting = false, paymentSubmitted = result.id.toString())
                // Trigger auto-verification
                verifyPayment(result.id.toString())
            } else {
                _uiState.value = _uiState.value.copy(isSubmitting = false, error = "PAYMENT_SUBMISSION_FAILED")
            }
        }
    }

    fun verifyPayment(paymentId: String? = null) {
        // An explicit id is used first, then the last submitted payment. Without either, the call
        // does nothing.
        val id = paymentId ?: _uiState.value.paymentSubmitted ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isVerifying = true, error = null)
            try {
                val response = repository.verifyCryptoPayment(id)
                _uiState.value = _uiState.value.copy(isVerifying = false)
                
                // Matches substrings of the raw response text rather than parsing it. A null
                // response, or one with none of these markers, sets neither `success` nor `error`.
                if (response?.contains("\"success\":true") == true) {
                    // `loadData` launches its own coroutine, so `success` is set before the
                    // refreshed subscription arrives.
                    loadData() // Refresh subscription status
                    _uiState.value = _uiState.value.copy(success = true)
                } else if (response?.contains("\"error\"") == true || response?.contains("\"message\"") == true) {
                    _uiState.value = _uiState.value.copy(error = "VERIFICATION_FAILED")
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isVerifying = false, error = "VERIFICATION_FAILED")
            }
        }
    }

    fun startTrial() {
        // A missing user is mapped to "GUEST", and a stored id equal to "GUEST" is rejected the
        // same way.
        val userId = SupabaseConfig.getPersistedUserId() ?: "GUEST"
        if (userId == "GUEST") {
            _uiState.value = _uiState.value.copy(error = "SIGNIN_TO_START_TRIAL")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                // Check usage limit before trial
                val usageStatus = SupabaseConfig.usageRepository.checkUsage("PRO_TRIAL")
                if (!usageStatus.allowed) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false, 
                        error = "USAGE_LIMIT_ERROR|${usageStatus.usage}|${usageStatus.limit}"
                    )
                    return@launch
                }

                repository.startProTrial(userId)
                _uiState.value = _uiState.value.copy(isLoading = false, success = true)
            } catch (e: Exception) {
                // The exception message is appended after a pipe, in the same pipe-separated form.
                _uiState.value = _uiState.value.copy(isLoading = false, error = "FAILED_START_TRIAL|${e.localizedMessage}")
            }
        }
    }

    /**
     * Clears only the error and leaves every flag and selection as it is.
     */
    fun dismissError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
