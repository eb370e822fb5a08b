/*
 * Builds a month calendar screen in Jetpack Compose. MonthView works out a fixed grid of 42
 * CalendarDay cells, starting at the week that holds the 1st of the month of currentDate, and
 * attaches each day's events and holidays. It then draws a weekday header and a seven-column grid.
 * CalendarDayCell draws each cell: it highlights today, colors holiday dates, and stacks holiday
 * labels above event chips with a "+n" overflow count. A tap on a cell passes its midnight
 * timestamp to onDateClick, and a tap on an event chip passes that event to onEventClick.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brinorel.lifecompanion.data.models.Event
import com.brinorel.lifecompanion.db.DbHoliday
import com.brinorel.lifecompanion.utils.SupabaseConfig

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun MonthView(
    currentDate: Long,
    events: List<Event>,
    holidays: List<DbHoliday> = emptyList(),
    onDateClick: (Long) -> Unit,
    onEventClick: (Event) -> Unit
) {
    // The whole grid is cached and rebuilt only when currentDate, events or holidays change, so
    // scrolling and recomposing the grid do not redo the per-day filtering.
    val gridDays = remember(currentDate, events, holidays) {
        val calendar = Calendar.getInstance().apply { timeInMillis = currentDate }
        val month = calendar.get(Calendar.MONTH)
        val year = calendar.get(Calendar.YEAR)
        
        // Reset to start of month
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        // Zeroing the time fields makes every cell timestamp local midnight, and that is the value
        // onDateClick later receives.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        
        // Back up to the first day of the week that contains the 1st of the month
        val firstOfMonthDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        val firstDayOfWeek = calendar.firstDayOfWeek
        // Adding 7 before the modulo keeps the offset non-negative. If the 1st falls on a
        // Wednesday (4) and weeks start on Sunday (1), the offset is (4-1+7)%7=3, so the grid
        // backs up three days. If the 1st is a Sunday (1) and weeks start on Monday (2), the
        // offset is (1-2+7)%7=6.
        val offset = (firstOfMonthDayOfWeek - firstDayOfWeek + 7) % 7
        calendar.add(Calendar.DAY_OF_MONTH, -offset)
        
        val result = mutableListOf<CalendarDay>()
        val today = Calendar.getInstance()
        // Days are compared as year*1000 + day-of-year. Day-of-year never exceeds 366, so each
        // date gets its own key: year 2000, day 32 gives 2000032.
        val todayKey = today.get(Calendar.YEAR) * 1000 + today.get(Calendar.DAY_OF_YEAR)
        // Locale.US keeps the digits ASCII, so the formatted cell date can be matched by exact
        // string equality against the yyyy-MM-dd holiday dates.
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        
        // 6 weeks = 42 days
        for (i in 0 until 42) {
            // Every read of calendar for this cell must happen before the add at the end of the
            // loop.
            val dayMonth = calendar.get(Calendar.MONTH)
            val dayYear = calendar.get(Calendar.YEAR)
            val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
            val dayKey = dayYear * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
            
            // The year is checked as well as the month, so the leading and trailing days from the
            // neighbouring months are marked as outside the month and drawn dimmed.
            val isCurrentMonth = dayMonth == month && dayYear == year
            val isToday = dayKey == todayKey
            
            // An event is placed only on the day of its startDatetime, read in the default time
            // zone, so an event spanning several days appears in one cell only. The event list is
            // scanned once for each of the 42 cells.
            val dayEvents = events.filter {
                val eventCal = Calendar.getInstance().apply { timeInMillis = it.startDatetime }
                val eventKey = eventCal.get(Calendar.YEAR) * 1000 + eventCal.get(Calendar.DAY_OF_YEAR)
                eventKey == dayKey
            }
            
            // The calendar is still on this cell's day here, because the add happens only after
            // this read.
            val currentDateStr = dateFormatter.format(calendar.time)
            val dayHolidays = holidays.filter { it.date == currentDateStr }
            
            // calendar.timeInMillis is this cell's midnight, which becomes CalendarDay.date.
            result.add(CalendarDay(calendar.timeInMillis, dayOfMonth, isCurrentMonth, isToday, dayEvents, dayHolidays))
            // Adding to DAY_OF_MONTH rolls over month and year ends, so the 42 cells run on across
            // month boundaries without gaps.
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        
        result
    }
    
    Column(modifier = Modifier.fillMaxSize()) {
        // Days of week header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // The letters start at the same first day of the week as the grid below
            val weekStart = Calendar.getInstance().firstDayOfWeek - 1
            // The letters are rotated by firstDayOfWeek-1. With Sunday (1) there is no rotation.
            // With Monday (2) the leading "S" moves to the end, giving M T W T F S S. Each letter
            // has weight 1f, so the letters line up with the seven grid columns.
            listOf("S", "M", "T", "W", "T", "F", "S").let { it.drop(weekStart) + it.take(weekStart) }.forEach {
                Text(
                    text = it,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
        
        // Seven fixed columns over 42 items always give six rows.
        LazyVerticalGrid(
            columns = GridCells.Fixed(7),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 16.dp)
        ) {
            items(gridDays) { calendarDay ->
                CalendarDayCell(calendarDay, onDateClick, onEventClick)
            }
        }
    }
}

/**
 * Draws one day cell: a circled day number, the day's holidays, up to three event chips in total
 * with holidays, and a count of the rest.
 */
@Composable
private fun CalendarDayCell(
    day: CalendarDay,
    onDateClick: (Long) -> Unit,
    onEventClick: (Event) -> Unit
) {
    // The language setting is collected in each cell, so the holiday labels recompose when it
    // changes.
    val selectedLanguage by SupabaseConfig.languageState.collectAsState()
    // An aspect ratio of 0.75 makes each cell taller than it is wide, leaving room under the
    // number for the label rows.
    Box(
        modifier = Modifier
            .aspectRatio(0.75f)
            .clickable { onDateClick(day.date) }
            .padding(1.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Date Number
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(if (day.isToday) MaterialTheme.colorScheme.primary else Color.Transparent),
                contentAlignment = Alignment.Center
            ) {
                // The `when` picks the first match in this order: today is drawn on primary; a
                // holiday inside the shown month uses the error color; a day outside the month is
                // dimmed to 38%; anything else uses normal text. A holiday on an adjacent-month
                // day is therefore dimmed, not red.
                Text(
                    text = day.dayOfMonth.toString(),
                    color = when {
                        day.isToday -> MaterialTheme.colorScheme.onPrimary
                        day.holidays.isNotEmpty() && day.isCurrentMonth -> MaterialTheme.colorScheme.error
                        !day.isCurrentMonth -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                        else -> MaterialTheme.colorScheme.onSurface
                    },
                    fontWeight = if (day.isToday) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            
            Spacer(modifier = Modifier.height(2.dp))
            
            // Events Indicator
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 1.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Holidays first
                day.holidays.forEach { holiday ->
                    val displayName = if (selectedLanguage != "English" && !holiday.localName.isNullOrEmpty()) {
                        // A language other than "English" uses the holiday's localName when it is
                        // present and non-empty; otherwise name is shown.
                        holiday.localName ?: holiday.name
                    } else {
                        holiday.name
                    }
                    // Every holiday gets a label, with no cap, and the labels are placed before
                    // any events.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(14.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f))
                            .padding(horizontal = 2.dp, vertical = 0.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(
                            text = displayName,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 8.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                // Then events
                day.events.take(3 - day.holidays.size.coerceAtMost(2)).forEach { event ->
                    val color = try { Color(android.graphics.Color.parseColor(event.color)) } catch(e: Exception) { Color.Blue }
                    // The number of event chips is 3 minus the holiday count capped at 2. No
                    // holidays allows 3 chips, one holiday allows 2, and two or more allow 1. Any
                    // color string that parseColor rejects falls back to blue.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(16.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(color.copy(alpha = if (event.isCompleted) 0.1f else 0.2f))
                            .clickable { onEventClick(event) }
                            .padding(horizontal = 4.dp, vertical = 0.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Completed events get strikethrough, normal weight and faded color and
                        // background, so they stay visible but look done.
                        Text(
                            text = event.title,
                            color = if (event.isCompleted) color.copy(alpha = 0.6f) else color,
                            fontSize = 9.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = if (event.isCompleted) FontWeight.Normal else FontWeight.Medium,
                                textDecoration = if (event.isCompleted) TextDecoration.LineThrough else TextDecoration.None
                            )
                        )
                    }
                }

                // The count covers holidays and events together: one holiday with five events
                // shows the holiday, two chips and "+3".
                val totalItems = day.events.size + day.holidays.size
                if (totalItems > 3) {
                    Text(
                        text = "+${totalItems - 3}", 
                        modifier = Modifier.padding(start = 2.dp, top = 0.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
