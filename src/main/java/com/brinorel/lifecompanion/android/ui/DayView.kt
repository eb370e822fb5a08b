package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.data.models.Event
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
fun DayView(
    date: Long,
    events: List<Event>,
    onEventClick: (Event) -> Unit
) {
    val dayEvents = events.filter { sameDay(it.startDatetime, date) }
    Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
        Text(
            text = SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date(date)),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        if (dayEvents.isEmpty()) {
            Text(stringResource(id = R.string.no_data), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn {
            items(dayEvents) { event -> EventRow(event, onEventClick) }
        }
    }
}

internal fun sameDay(a: Long, b: Long): Boolean {
    val ca = Calendar.getInstance().apply { timeInMillis = a }
    val cb = Calendar.getInstance().apply { timeInMillis = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

/** One event line shared by the day, week, list and planner views; datePattern adds the date before the time. */
@Composable
internal fun EventRow(event: Event, onEventClick: (Event) -> Unit, datePattern: String? = null) {
    val color = try { Color(android.graphics.Color.parseColor(event.color)) } catch (e: Exception) { Color.Blue }
    val locale = Locale.getDefault()
    val time = if (event.isAllDay) stringResource(id = R.string.all_day) else SimpleDateFormat("HH:mm", locale).format(Date(event.startDatetime))
    val day = datePattern?.let { SimpleDateFormat(it, locale).format(Date(event.startDatetime)) + "  " } ?: ""
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onEventClick(event) }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(4.dp).height(32.dp).background(color))
        Spacer(Modifier.width(8.dp))
        Column {
            Text(
                text = event.title,
                fontWeight = FontWeight.Medium,
                textDecoration = if (event.isCompleted) TextDecoration.LineThrough else TextDecoration.None
            )
            Text(day + time, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
