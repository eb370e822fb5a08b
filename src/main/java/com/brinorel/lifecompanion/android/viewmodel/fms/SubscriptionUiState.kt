package com.brinorel.lifecompanion.android.viewmodel.fms

import com.brinorel.lifecompanion.data.models.Subscription
import com.brinorel.lifecompanion.data.models.SupportedCrypto

/**
 * selectedPlan starts as "pro-yearly", matching a PlanPrices field. isLoading, isSubmitting and
 * isVerifying are separate flags, so each stage can show progress alone.
 */
data class SubscriptionUiState(
    val isLoading: Boolean = false,
    val isSubmitting: Boolean = false,
    val isVerifying: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
    val cryptos: List<SupportedCrypto> = emptyList(),
    val selectedCrypto: SupportedCrypto? = null,
    val selectedCryptoPrice: Double? = null,
    val subscription: Subscription? = null,
    val planPrices: PlanPrices = PlanPrices(),
    val selectedPlan: String = "pro-yearly",
    val paymentSubmitted: String? = null,
)
