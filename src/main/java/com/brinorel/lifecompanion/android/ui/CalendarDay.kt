/*
 * Holds one day cell's date, day number, month and today flags, events, and holidays.
 */
package com.brinorel.lifecompanion.android.ui

import com.brinorel.lifecompanion.data.models.Event
import com.brinorel.lifecompanion.db.DbHoliday

/**
 * Holidays default to an empty list when none are passed.
 */
data class CalendarDay(
    val date: Long,
    val dayOfMonth: Int,
    val isCurrentMonth: Boolean,
    val isToday: Boolean,
    val events: List<Event>,
    val holidays: List<DbHoliday> = emptyList()
)
