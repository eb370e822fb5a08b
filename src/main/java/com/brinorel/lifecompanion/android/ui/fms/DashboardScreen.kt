/*
 * Holds the figure helpers shared by the investment screens, plus the dashboard that reads
 * DashboardViewModel's state. ScreenHeader, FigureRow and money give every screen the same title,
 * loading and error rows and the same amount format. DashboardScreen draws a single scrolling
 * column from uiState.
 */
package com.brinorel.lifecompanion.android.ui.fms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.DashboardViewModel

/** Amounts with thousands separators and two decimals, e.g. 12,345.60. */
fun money(amount: Double): String = "%,.2f".format(amount)

/** A label on the left and its figure on the right. */
@Composable
fun FigureRow(label: Int, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(stringResource(label), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Title with a refresh button, the loading bar and an error line, shared by the investment screens. */
@Composable
fun ScreenHeader(title: Int, loading: Boolean, error: String?, onRefresh: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(title), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
        IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
    }
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    // The error line appears only when resolveError returns non-null text.
    resolveError(error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** Accounts, net worth, returns, activity, market overview, exchange rates and the trial; amounts in USD, the view model's base. */
@Composable
fun DashboardScreen(viewModel: DashboardViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The header's refresh calls refreshData; the screen itself starts no fetch when opened.
        ScreenHeader(R.string.dashboard_title, uiState.loading, uiState.error) { viewModel.refreshData() }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                FigureRow(R.string.active_accounts, "${uiState.activeAccounts}")
                // String.format uses the default locale, so 12345.6 shows as 12,345.60 in English
                // but with other separators elsewhere; the USD suffix is fixed text.
                FigureRow(R.string.total_balance, "${money(uiState.totalBalance)} USD")
                FigureRow(R.string.total_invested, "${money(uiState.totalInvested)} USD")
                // Gain is worked out here, not read from the state: a balance of 12,000 with
                // 10,000 invested shows 2,000.00 USD, and a loss shows a negative amount.
                FigureRow(R.string.portfolio_gain, "${money(uiState.totalBalance - uiState.totalInvested)} USD")
                FigureRow(R.string.monthly_return, "${money(uiState.monthlyReturn)} USD")
                FigureRow(R.string.yearly_return, "${money(uiState.yearlyReturn)} USD")
                FigureRow(R.string.trans_cnt, "${uiState.transCnt}")
                FigureRow(R.string.dashboard_alerts, "${uiState.alertCnt}")
                FigureRow(R.string.most_traded, uiState.mostTraded)
                FigureRow(R.string.best_performer, uiState.bestPerformer)
                FigureRow(R.string.worst_performer, uiState.worstPerformer)
                // With a trial active, the days left are shown, with a missing count shown as 0;
                // otherwise the free plan is shown.
                if (uiState.isTrialActive) {
                    FigureRow(R.string.trial_days_left, "${uiState.trialDaysLeft ?: 0}")
                } else {
                    FigureRow(R.string.current_plan, stringResource(R.string.plan_free))
                }
            }
        }
        Text(stringResource(R.string.market_overview), style = MaterialTheme.typography.titleMedium)
        // Tiles go two per row. With an odd count the last row holds one tile, and an empty
        // weighted column keeps that tile at half width; five tiles give three rows.
        uiState.marketData.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pair.forEach { tile ->
                    Card(Modifier.weight(1f)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(tile.name, style = MaterialTheme.typography.labelMedium)
                            Text(tile.value, style = MaterialTheme.typography.titleMedium)
                            // Only a trend of exactly "down" is red; any other value, including an
                            // unknown one, is green.
                            Text(tile.change, color = if (tile.trend == "down") MaterialTheme.colorScheme.error else Color(0xFF4CAF50))
                        }
                    }
                }
                if (pair.size == 1) Column(Modifier.weight(1f)) {}
            }
        }
        Text(stringResource(R.string.currency_conversion_rates), style = MaterialTheme.typography.titleMedium)
        if (uiState.exchangeRates.isEmpty()) Text(stringResource(R.string.no_rate_data))
        // Writes one line per base and target pair, with the rate to four decimals, e.g. 1.084213
        // shows as 1.0842.
        uiState.exchangeRates.forEach { (base, rates) ->
            rates.forEach { (target, rate) -> Text("$base → $target  ${"%.4f".format(rate)}") }
        }
        // The update time and source line appears only once a time is known.
        if (uiState.ratesLastUpdated.isNotEmpty()) {
            Text("${stringResource(R.string.last_updated)}: ${uiState.ratesLastUpdated} ${uiState.ratesSource}", style = MaterialTheme.typography.bodySmall)
        }
    }
}
