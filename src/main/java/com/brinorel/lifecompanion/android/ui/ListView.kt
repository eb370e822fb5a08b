/*
 * Shows the given events as one scrolling list, one row per event, with a placeholder line when
 * there are none; taps are passed straight back through onEventClick.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.data.models.Event

@Composable
fun ListView(
    events: List<Event>,
    onEventClick: (Event) -> Unit
) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        // An empty list still gets a single item, the "no data" text, so the column is never
        // blank.
        if (events.isEmpty()) {
            item { Text(stringResource(id = R.string.no_data), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Each row shows its date with this pattern, for example a weekday, day, month and year;
        // PlannerView omits the argument and relies on EventRow's own default.
        items(events) { event -> EventRow(event, onEventClick, datePattern = "EEE d MMM yyyy") }
    }
}
