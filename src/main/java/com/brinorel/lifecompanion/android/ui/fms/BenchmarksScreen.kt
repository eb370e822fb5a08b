/*
 * Shows a list of benchmark rows with price, daily change, yearly high and low, and an optional
 * sparkline, plus an error card above the list. BenchmarksScreen reads everything from
 * BenchmarksViewModel's uiState and passes each row its cached sparkline and the shared chart
 * state. Tapping a row calls selectSymbol on the view model. The row whose symbol matches
 * selectedSymbol expands to show BenchmarkChart, which draws chartData on a Canvas. Error strings
 * go through resolveError before display, and a usage-limit error also shows an upgrade button
 * that calls onUpgradeClick.
 */
package com.brinorel.lifecompanion.android.ui.fms

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.ui.Sparkline
import com.brinorel.lifecompanion.android.viewmodel.fms.BenchmarksViewModel
import com.brinorel.lifecompanion.data.models.BenchmarkData
import com.brinorel.lifecompanion.data.models.BenchmarkRow

/**
 * Maps an encoded error string to display text. It reads string resources, so it has to be called
 * from composition.
 */
@Composable
fun resolveError(error: String?): String? {
    // A null error yields null, so callers can pass uiState.error straight through.
    if (error == null) return null
    // Errors arrive as "CODE|arg1|arg2" (the usage limit as "USAGE_LIMIT_ERROR|used|limit"); a
    // known CODE is turned into a localized message and anything else is shown as the raw string.
    // An empty string splits to [""] and is returned unchanged.
    val parts = error.split("|")
    return when (parts[0]) {
        "USAGE_LIMIT_ERROR" -> {
            // A missing or non-numeric usage count or limit is shown as 0 instead of failing.
            val used = parts.getOrNull(1)?.toIntOrNull() ?: 0
            val limit = parts.getOrNull(2)?.toIntOrNull() ?: 0
            // The format arguments go as limit then used, which is the reverse of their order in
            // the error string.
            stringResource(R.string.usage_limit_error, limit, used)
        }
        "REFRESH_FAILED" -> stringResource(R.string.refresh_failed, parts.getOrNull(1) ?: "")
        "FAILED_START_TRIAL" -> stringResource(R.string.failed_start_trial, parts.getOrNull(1) ?: "")
        "SIGNIN_TO_START_TRIAL" -> stringResource(R.string.signin_to_start_trial)
        else -> error
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BenchmarksScreen(
    onBack: () -> Unit,
    onUpgradeClick: () -> Unit
) {
    val viewModel: BenchmarksViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsState()
    // Only the exact language value "Chinese" switches the palette.
    val isChinese = uiState.language == "Chinese"
    
    // With Chinese, the gain and loss colours swap: 0xFF4CAF50 marks gains otherwise, but marks
    // losses under Chinese.
    val bullishColor = if (isChinese) Color(0xFFE53935) else Color(0xFF4CAF50)
    val bearishColor = if (isChinese) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.benchmarks_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.refresh() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                }
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
            // The progress bar sits at the top of the Box and the scrolling Column is drawn over
            // the same area.
            if (uiState.loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The error card is shown only while uiState.error is non-null. The upgrade button
                // depends on a prefix check of the raw string, not on the resolved text.
                uiState.error?.let { error ->
                    val isUsageLimit = error.startsWith("USAGE_LIMIT_ERROR")
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                text = resolveError(error) ?: error,
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            if (isUsageLimit) {
                                Spacer(modifier = Modifier.height(8.dp))
                                Button(
                                    onClick = onUpgradeClick,
                                    modifier = Modifier.align(Alignment.End),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = MaterialTheme.colorScheme.error,
                                        contentColor = MaterialTheme.colorScheme.onError
                                    )
                                ) {
                                    Text(stringResource(R.string.upgrade_now))
                                }
                            }
                        }
                    }
                }

                // Rows are separated by dividers that are inset 16dp, and no divider is drawn
                // above the first row.
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(vertical = 8.dp)) {
                        uiState.benchmarks.forEachIndexed { index, row ->
                            if (index > 0) HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp)
                            // A symbol with no cached sparkline gets an empty list, which makes
                            // BenchmarkItemRow omit the sparkline.
                            val cachedSparkline = uiState.sparklines[row.symbol] ?: listOf<Double>()
                            BenchmarkItemRow(
                                row = row,
                                sparklineData = cachedSparkline,
                                bullishColor = bullishColor,
                                bearishColor = bearishColor,
                                isSelected = uiState.selectedSymbol == row.symbol,
                                onClick = { viewModel.selectSymbol(row.symbol) },
                                chartLoading = uiState.chartLoading,
                                chartData = uiState.chartData
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one benchmark row and, when the row is selected, the expandable chart below it. The change
 * is computed from close against lastClose.
 */
@Composable
fun BenchmarkItemRow(
    row: BenchmarkRow,
    sparklineData: List<Double>,
    bullishColor: Color,
    bearishColor: Color,
    isSelected: Boolean,
    onClick: () -> Unit,
    chartLoading: Boolean,
    chartData: List<BenchmarkData>
) {
    val prevClose = row.lastClose
    // Without lastClose, both the diff and the percentage are 0, and the row is coloured as a gain
    // because 0 >= 0.
    val diff = if (prevClose != null) row.close - prevClose else 0.0
    // For example, a close of 110 against a lastClose of 100 gives a diff of 10 and a
    // percentChange of 10.0.
    val percentChange = if (prevClose != null) (diff / prevClose) * 100.0 else 0.0
    val changeColor = if (diff >= 0) bullishColor else bearishColor

    // The whole row, including any expanded chart, is the click target, so tapping it calls
    // onClick.
    Column(modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The three text columns split the remaining width in the ratio 1.5 : 1.2 : 1.3. The
            // sparkline keeps a fixed 50dp.
            Column(modifier = Modifier.weight(1.5f)) {
                Text(text = row.label ?: row.symbol, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle always shows the symbol, even when the label replaces it in the
                // title line.
                Text(text = "${row.symbol} • ${row.edate}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            Column(modifier = Modifier.weight(1.2f), horizontalAlignment = Alignment.End) {
                Text(text = "%.2f".format(row.close), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (diff >= 0) Icons.AutoMirrored.Filled.TrendingUp else Icons.AutoMirrored.Filled.TrendingDown, contentDescription = null, tint = changeColor, modifier = Modifier.size(10.dp))
                    Spacer(modifier = Modifier.width(2.dp))
                    // A "+" is added only for non-negative values, because negative numbers
                    // already carry their own sign from format. With the example above, the text
                    // reads "+10.00 (+10.0%)".
                    Text(
                        text = "${if (diff >= 0) "+" else ""}%.2f (${if (percentChange >= 0) "+" else ""}%.1f%%)".format(diff, percentChange),
                        color = changeColor,
                        style = MaterialTheme.typography.labelSmall,
                        fontSize = 10.sp
                    )
                }
            }

            Column(modifier = Modifier.weight(1.3f), horizontalAlignment = Alignment.End) {
                // The year high uses the gain colour and the year low the loss colour, each with
                // one decimal.
                Text(text = "${stringResource(R.string.benchmark_high)}: ${"%.1f".format(row.yearHigh)}", style = MaterialTheme.typography.labelSmall, fontSize = 9.sp, color = bullishColor)
                Text(text = "${stringResource(R.string.benchmark_low)}: ${"%.1f".format(row.yearLow)}", style = MaterialTheme.typography.labelSmall, fontSize = 9.sp, color = bearishColor)
            }

            if (sparklineData.isNotEmpty()) {
                // The sparkline colour depends only on its first and last points, not on today's
                // change.
                val isRising = sparklineData.last() >= sparklineData.first()
                Sparkline(sparklineData, modifier = Modifier.size(50.dp, 20.dp), color = if (isRising) bullishColor else bearishColor)
            }
        }

        // The chart area is 200dp tall including a 16dp top gap, and it animates in and out with
        // selection.
        AnimatedVisibility(visible = isSelected) {
            Box(modifier = Modifier.fillMaxWidth().height(200.dp).padding(top = 16.dp)) {
                // While the chart is loading, a spinner is shown. When loading has finished but
                // there is no data, the area stays empty.
                if (chartLoading) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                } else if (chartData.isNotEmpty()) {
                    BenchmarkChart(data = chartData, bullishColor = bullishColor, bearishColor = bearishColor)
                }
            }
        }
    }
}

/**
 * Plots close prices as a line, with price labels on the right and year labels along the bottom.
 */
@Composable
fun BenchmarkChart(data: List<BenchmarkData>, bullishColor: Color, bearishColor: Color) {
    // With fewer than two points nothing is drawn. This also keeps the later division by data.size
    // - 1 away from zero.
    if (data.size < 2) return
    val closePrices = data.map { it.close }
    val minPrice = closePrices.minOrNull() ?: 0.0
    val maxPrice = closePrices.maxOrNull() ?: 1.0
    // A flat series gets a range of 1.0. Every point then maps to a fraction of 0, so the line
    // lies along the bottom edge.
    val valueRange = if (maxPrice - minPrice > 0) maxPrice - minPrice else 1.0
    // The line is coloured by comparing the last close with the first close.
    val color = if (closePrices.last() >= closePrices.first()) bullishColor else bearishColor
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)

    Canvas(modifier = Modifier.fillMaxSize()) {
        val startPadding = 8.dp.toPx()
        // The wide end margin holds the price labels, and the bottom margin holds the year labels.
        val endPadding = 52.dp.toPx()
        val vPadding = 8.dp.toPx()
        val bottomPadding = 24.dp.toPx()
        val chartWidth = size.width - startPadding - endPadding
        val chartHeight = size.height - vPadding - bottomPadding

        // A canvas smaller than its margins draws nothing.
        if (chartWidth <= 0 || chartHeight <= 0) return@Canvas

        // Narrower price ranges get more decimals in the labels
        val decimals = when {
            // For example, a range of 0.5 gives 3 decimals, so prices are formatted with "%.3f".
            valueRange < 0.1 -> 4
            valueRange < 1.0 -> 3
            valueRange < 10.0 -> 2
            valueRange < 100.0 -> 1
            else -> 0
        }
        val pricePattern = "%.${decimals}f"

        // Horizontal grid lines with price labels at min, middle and max
        val steps = listOf(minPrice, (minPrice + maxPrice) / 2.0, maxPrice)
        steps.forEach { price ->
            val y = vPadding + chartHeight - ((price - minPrice) / valueRange).toFloat() * chartHeight
            drawLine(color = Color.Gray.copy(alpha = 0.2f), start = Offset(startPadding, y), end = Offset(startPadding + chartWidth, y), strokeWidth = 1.dp.toPx())
            // Each label starts 4dp to the right of the plot and is raised 7dp relative to its
            // grid line.
            drawText(textMeasurer, pricePattern.format(price), topLeft = Offset(startPadding + chartWidth + 4.dp.toPx(), y - 7.dp.toPx()), style = labelStyle)
        }

        // Vertical grid lines with year labels, every 4 years
        val years = data.mapNotNull { it.edate.take(4).toIntOrNull() }
        if (years.isNotEmpty()) {
            val firstYear = years.first()
            val lastYear = years.last()
            // This rounds up to a multiple of 4. For example, a firstYear of 2013 gives 2012,
            // which becomes 2016, and with a lastYear of 2024 lines are drawn at 2016, 2020 and
            // 2024.
            var startLabelYear = (firstYear / 4) * 4
            if (startLabelYear < firstYear) startLabelYear += 4
            for (year in startLabelYear..lastYear step 4) {
                // Position of the first data point dated in that year
                val yearIndex = data.indexOfFirst { it.edate.startsWith(year.toString()) }
                // A year with no matching entry gets no line and no label.
                if (yearIndex != -1) {
                    // X comes from the point's index, not its date, so points are evenly spaced
                    // even when dates are uneven.
                    val x = startPadding + (yearIndex.toFloat() / (data.size - 1)) * chartWidth
                    drawLine(color = Color.Gray.copy(alpha = 0.1f), start = Offset(x, vPadding), end = Offset(x, vPadding + chartHeight), strokeWidth = 1.dp.toPx())
                    // The label is shifted 12dp left so that it sits roughly under its grid line.
                    drawText(textMeasurer, "$year", topLeft = Offset(x - 12.dp.toPx(), vPadding + chartHeight + 4.dp.toPx()), style = labelStyle)
                }
            }
        }

        val path = Path()
        data.forEachIndexed { index, d ->
            val x = startPadding + (index.toFloat() / (data.size - 1)) * chartWidth
            val y = vPadding + chartHeight - ((d.close - minPrice) / valueRange).toFloat() * chartHeight
            // The first point starts the path and each later point extends it, giving one
            // connected polyline.
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
    }
}
