/*
 * Switches between the investment screens and a menu of cards, keeping the current page as a
 * string in saved state.
 */
package com.brinorel.lifecompanion.android.ui.fms

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.ui.HubCard

/** The investments menu: one card per screen; back returns to the menu. */
@Composable
fun InvestmentsScreen() {
    // rememberSaveable keeps the page across rotation and process recreation; any string not
    // matched below falls to the menu.
    var page by rememberSaveable { mutableStateOf("menu") }
    // Back is caught only away from the menu, so on the menu it reaches the enclosing handler.
    // From any screen it returns to the menu, even from Subscription opened by an upgrade button,
    // rather than to the screen that opened it.
    BackHandler(enabled = page != "menu") { page = "menu" }
    when (page) {
        "dashboard" -> DashboardScreen()
        "portfolio" -> PortfolioScreen()
        "market_movers" -> MarketMoversScreen()
        "benchmarks" -> BenchmarksScreen(onBack = { page = "menu" }, onUpgradeClick = { page = "subscription" })
        "watchlist" -> WatchListScreen(onUpgradeClick = { page = "subscription" })
        "alerts" -> AlertsScreen()
        "subscription" -> SubscriptionScreen(onBack = { page = "menu" })
        else -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each card sets the page that the when above then draws.
            HubCard(R.string.dashboard_title, R.string.market_overview) { page = "dashboard" }
            HubCard(R.string.portfolio_title, R.string.portfolio_subtitle) { page = "portfolio" }
            HubCard(R.string.market_movers_title, R.string.market_movers_desc) { page = "market_movers" }
            HubCard(R.string.benchmarks_title, R.string.benchmarks_desc) { page = "benchmarks" }
            HubCard(R.string.watchlist_title, R.string.watchlist_my_watchlist) { page = "watchlist" }
            HubCard(R.string.dashboard_alerts, R.string.fms_signals_desc) { page = "alerts" }
            HubCard(R.string.subscription_title, R.string.subscription_subtitle) { page = "subscription" }
        }
    }
}
