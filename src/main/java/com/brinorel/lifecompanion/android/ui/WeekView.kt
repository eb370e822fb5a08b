/*
 * Lists one week as a scrolling column: for each day, a bold clickable heading, then the rows of
 * events starting that day, then a divider. The day list comes from one Calendar set to the week's
 * first day and moved on a day per entry, so that shared instance must be read and advanced in
 * order.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brinorel.lifecompanion.data.models.Event
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
fun WeekView(
    date: Long,
    events: List<Event>,
    onDateClick: (Long) -> Unit,
    onEventClick: (Event) -> Unit
) {
    // Local midnights of the seven days of the week holding date, from the locale's first day.
    val calendar = Calendar.getInstance().apply {
        timeInMillis = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
    }
    // `also` returns the time before `add` moves the shared calendar on, so entry 0 is the first
    // day and entry 6 the last. Adding a calendar day, rather than a fixed count of milliseconds,
    // keeps each entry at local midnight.
    val days = (0 until 7).map {
        calendar.timeInMillis.also { calendar.add(Calendar.DAY_OF_MONTH, 1) }
    }
    val dayFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        items(days) { day ->
            Text(
                text = dayFormat.format(Date(day)),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onDateClick(day) }
                    .padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                color = if (sameDay(day, System.currentTimeMillis())) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
            )
            // Each day filters the full event list with sameDay, so events outside these seven
            // days are never drawn.
            events.filter { sameDay(it.startDatetime, day) }.forEach { event -> EventRow(event, onEventClick) }
            HorizontalDivider()
        }
    }
}
