/*
 * Shows the top buy and top sell lists from MarketMoversViewModel, one MoverRow per entry, under
 * the shared header for refresh, loading and error.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.MarketMoversViewModel
import com.brinorel.lifecompanion.data.models.TopMoverRow

/** Top buy and top sell, by market and rank. Fetches on open only when nothing is cached (each fetch counts toward the usage limit). */
@Composable
fun MarketMoversScreen(viewModel: MarketMoversViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    // The check reads the state when the screen enters composition. If both lists are still empty,
    // say after a failed or empty fetch, each reopening fetches again.
    LaunchedEffect(Unit) { if (uiState.topBuy.isEmpty() && uiState.topSell.isEmpty()) viewModel.refresh() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ScreenHeader(R.string.market_movers_title, uiState.loading, uiState.error) { viewModel.refresh() }
        Text(stringResource(R.string.market_movers_top_buy), style = MaterialTheme.typography.titleMedium)
        // An empty list shows a no-data line in place of rows.
        if (uiState.topBuy.isEmpty()) Text(stringResource(R.string.no_data))
        uiState.topBuy.forEach { MoverRow(it) }
        Text(stringResource(R.string.market_movers_top_sell), style = MaterialTheme.typography.titleMedium)
        if (uiState.topSell.isEmpty()) Text(stringResource(R.string.no_data))
        uiState.topSell.forEach { MoverRow(it) }
    }
}

@Composable
private fun MoverRow(row: TopMoverRow) {
    // A missing change counts as 0.0, which is shown as a gain: green with a "+" sign.
    val change = row.priceChanged ?: 0.0
    Row(Modifier.fillMaxWidth()) {
        Column(Modifier.weight(1f)) {
            Text("${row.rk}. ${row.symbol}", fontWeight = FontWeight.Bold)
            Text("${row.market} • ${row.name}", style = MaterialTheme.typography.bodySmall)
        }
        Column {
            // A missing close leaves the price line empty.
            Text(row.close?.let { money(it) } ?: "")
            // money already puts a minus on losses, so only gains get a "+". A change of -1.5 at
            // -2.3 percent shows "-1.50 (-2.30%)" in red; 0.8 at 1.1 shows "+0.80 (1.10%)" in
            // green.
            Text(
                "${if (change >= 0) "+" else ""}${money(change)} (${"%.2f".format(row.pricePct ?: 0.0)}%)",
                color = if (change >= 0) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
