/*
 * Draws a year as a three-column grid of twelve small, clickable month calendars, each titled with
 * the month name. YearView rewinds a Calendar to 1 January at midnight and steps it one month at a
 * time. That gives each month its start time, its name and the events starting inside it.
 * MiniMonth then lays those days out in weeks and marks the days that have events.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinorel.lifecompanion.data.models.Event
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
fun YearView(
    date: Long,
    events: List<Event>,
    onMonthClick: (Long) -> Unit
) {
    val calendar = Calendar.getInstance().apply {
        timeInMillis = date
        set(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val nameFormat = SimpleDateFormat("MMMM", Locale.getDefault())
    // Each month is the half-open range from midnight on its 1st to the next month's, so an event
    // starting exactly at 1 February 00:00 belongs to February. Events outside the year are not
    // shown.
    val months = (0 until 12).map {
        val start = calendar.timeInMillis
        calendar.add(Calendar.MONTH, 1)
        val end = calendar.timeInMillis
        MonthData(start, nameFormat.format(Date(start)), events.filter { it.startDatetime in start until end })
    }
    LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize()) {
        items(months) { month ->
            Column(modifier = Modifier.clickable { onMonthClick(month.monthStart) }.padding(6.dp)) {
                Text(month.monthName, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                MiniMonth(month)
            }
        }
    }
}

/** Day numbers of one month in weeks; days holding events are bold and coloured. */
@Composable
private fun MiniMonth(month: MonthData) {
    val cal = Calendar.getInstance().apply { timeInMillis = month.monthStart }
    // Counts the blank cells before day 1 from the locale's first weekday. A month starting on
    // Wednesday (4) with Monday (2) first gives (4 - 2 + 7) % 7 = 2; a Sunday start (1) gives 6.
    val offset = (cal.get(Calendar.DAY_OF_WEEK) - cal.firstDayOfWeek + 7) % 7
    val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    val eventDays = month.events.map { Calendar.getInstance().apply { timeInMillis = it.startDatetime }.get(Calendar.DAY_OF_MONTH) }.toSet()
    // Zeros are blank cells. The last chunk of seven may be short, and getOrElse fills it with
    // zeros so every row keeps seven equal cells. Zero is never a day of the month, so blanks are
    // never marked.
    val cells = List(offset) { 0 } + (1..daysInMonth)
    cells.chunked(7).forEach { week ->
        Row {
            (0 until 7).forEach { i ->
                val day = week.getOrElse(i) { 0 }
                Text(
                    text = if (day > 0) day.toString() else "",
                    modifier = Modifier.weight(1f),
                    fontSize = 8.sp,
                    textAlign = TextAlign.Center,
                    fontWeight = if (day in eventDays) FontWeight.Bold else FontWeight.Normal,
                    color = if (day in eventDays) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}
