/*
 * Shows PortfolioViewModel's cash, securities and totals in the state's currency, then one card
 * per holding, all in one LazyColumn. The holding cards use the index-based items overload.
 * ItemKeyAt and ItemContentTypeAt therefore turn per-item key and content-type functions into
 * index lookups over the same holdings list that sets the count. The state is refreshed by a
 * LaunchedEffect when the screen opens and by the header button.
 */
package com.brinorel.lifecompanion.android.ui.fms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.ui.Sparkline
import com.brinorel.lifecompanion.android.viewmodel.PortfolioViewModel
import com.brinorel.lifecompanion.data.models.Holding

/** Key provider for lazy list items, mapping an index to the key of the item at that index. */
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws; keys should be unique per item.
     */
    override fun invoke(index: Int): Any {
        // The lazy list asks only for indices below its count, which here is items.size, so
        // lookups stay in range as long as count and items come from the same list.
        return key(items[index])
    }
}

/** Content type provider for lazy list items, mapping an index to the content type of the item at that index. */
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws; a null result means no specific content type.
     */
    override fun invoke(index: Int): Any? {
        // Passes the item to contentType unchanged; with NullContentType every holding card
        // reports null.
        return contentType(items[index])
    }
}

/** Content-type provider for lazy list items that always yields no content type. */
private object NullContentType : (Any?) -> Any? {
    /**
     * Every item yields null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

/**
 * Cash, investments, invested and gain in the default currency, then each holding with quantity,
 * book price, price, gain and percent and its 90-day sparkline. Fetches on every open for fresh
 * figures; the refresh button fetches again.
 */
@Composable
fun PortfolioScreen(viewModel: PortfolioViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    // Keyed on Unit, this runs each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshData() }
    val holdings = uiState.holdings
    val currency = uiState.currency
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                ScreenHeader(R.string.portfolio_title, uiState.isLoading, uiState.errorMessage) { viewModel.refreshData() }
                FigureRow(R.string.portfolio_cash_value, "${money(uiState.cashValue)} $currency")
                FigureRow(R.string.portfolio_investment_value, "${money(uiState.securityValue)} $currency")
                // Total balance is computed here: cash of 1,000 and securities of 4,500 show
                // 5,500.00.
                FigureRow(R.string.total_balance, "${money(uiState.cashValue + uiState.securityValue)} $currency")
                FigureRow(R.string.total_invested, "${money(uiState.totalInvested)} $currency")
                FigureRow(R.string.portfolio_total_gain_loss, "${money(uiState.totalGain)} $currency")
                Text(stringResource(R.string.portfolio_current_holdings), style = MaterialTheme.typography.titleMedium)
                if (holdings.isEmpty()) Text(stringResource(R.string.portfolio_no_holdings))
            }
        }
        // Keys join symbol and account, so one symbol held in two accounts gives two keys, such as
        // AAPL_Main and AAPL_IRA. Compose requires keys to be unique in the list. The cast is
        // needed because ItemKeyAt works on Any.
        items(
            count = holdings.size,
            key = ItemKeyAt({ "${(it as Holding).symbol}_${it.accountName}" }, holdings),
            contentType = ItemContentTypeAt(NullContentType, holdings)
        ) { index ->
            val h = holdings[index]
            // A gain of exactly zero counts as green.
            val gainColor = if (h.gain >= 0) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(h.symbol, fontWeight = FontWeight.Bold)
                            Text("${h.longName ?: ""} • ${h.accountName}", style = MaterialTheme.typography.bodySmall)
                        }
                        // A symbol without sparkline data gets an empty list, and no chart is
                        // drawn.
                        val spark = uiState.sparklineMap[h.symbol] ?: emptyList()
                        if (spark.isNotEmpty()) {
                            // The chart is green when the last point is at or above the first; a
                            // run from 100 to 98 is red.
                            Sparkline(spark, Modifier.size(60.dp, 24.dp), color = if (spark.last() >= spark.first()) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error)
                        }
                    }
                    // Quantity shows four decimals with separators, e.g. 1234.5 as 1,234.5000.
                    FigureRow(R.string.portfolio_qty, "%,.4f".format(h.quantity))
                    FigureRow(R.string.portfolio_book_price, money(h.bookPrice))
                    FigureRow(R.string.portfolio_price, money(h.price))
                    Row(Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.portfolio_gain), Modifier.weight(1f))
                        // A missing percent shows as 0.00%.
                        Text("${money(h.gain)} (${"%.2f".format(h.pct ?: 0.0)}%)", color = gainColor)
                    }
                }
            }
        }
    }
}
