package com.brinorel.lifecompanion.android.viewmodel.fms

import com.brinorel.lifecompanion.data.models.Subscription
import com.brinorel.lifecompanion.data.models.SupportedCrypto

/**
 * selectedPlan starts as "pro-yearly", matching a PlanPrices field. isLoading, submitting and
 * verifying are separate flags, so each stage can show progress alone.
 */
data class SubscriptionUiState(
    val isLoading: Boolean = false,
    val submitting: Boolean = false,
    val verifying: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false,
    val cryptos: List<SupportedCrypto> = emptyList(),
    val selectedCrypto: SupportedCrypto? = null,
    val minCryptoAmount: Double? = null,
    val currentSub: Subscription? = null,
    val planPrices: PlanPrices = PlanPrices(),
    val selectedPlan: String = "pro-yearly",
    val paymentSubmitted: String? = null,
)
