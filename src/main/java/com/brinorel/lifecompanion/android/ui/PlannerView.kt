/*
 * Groups events into days and shows each day as a bold heading followed by that day's event rows,
 * separated by dividers. Today's heading is tinted with the primary colour. The grouping is
 * recomputed on every recomposition from the list passed in.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.data.models.Event
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
fun PlannerView(
    events: List<Event>,
    onEventClick: (Event) -> Unit
) {
    // One entry per day that holds events; events come sorted by start, so the days are too.
    val locale = Locale.getDefault()
    // The key is the start date as "yyyy-MM-dd" in the device time zone; Locale.US keeps its
    // digits fixed. groupBy keeps keys in first-seen order, so two events starting on the same
    // local day share one entry.
    val days = events.groupBy { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it.startDatetime)) }.values.map { dayEvents ->
        val date = dayEvents.first().startDatetime
        PlannerDay(
            date = date,
            dayOfMonth = Calendar.getInstance().apply { timeInMillis = date }.get(Calendar.DAY_OF_MONTH),
            monthName = SimpleDateFormat("MMMM", locale).format(Date(date)),
            dayName = SimpleDateFormat("EEEE", locale).format(Date(date)),
            isToday = sameDay(date, System.currentTimeMillis()),
            events = dayEvents
        )
    }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        // When there are no events, the only item is the "no data" text.
        if (days.isEmpty()) {
            item { Text(stringResource(id = R.string.no_data), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(days) { day ->
            Text(
                text = "${day.dayName} ${day.dayOfMonth} ${day.monthName}",
                modifier = Modifier.padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                color = if (day.isToday) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
            )
            // Rows use EventRow's default date pattern, unlike ListView, which passes its own.
            day.events.forEach { event -> EventRow(event, onEventClick) }
            HorizontalDivider()
        }
    }
}
