/*
 * Holds an immutable snapshot of the calendar screen; since every field is a val, a change means
 * building a new instance, for example with the data class copy().
 */
package com.brinorel.lifecompanion.android.viewmodel

import com.brinorel.lifecompanion.data.models.Event
import com.brinorel.lifecompanion.db.DbHoliday

/**
 * Both date fields default to the clock reading at construction, in epoch milliseconds.
 */
data class CalendarUiState(
    val events: List<Event> = emptyList(),
    val expandedEvents: List<Event> = emptyList(),
    val currentDate: Long = System.currentTimeMillis(),
    val viewType: ViewType = ViewType.MONTH,
    val isLoading: Boolean = false,
    val selectedDate: Long = System.currentTimeMillis(),
    val showEventDialog: Boolean = false,
    val editingEvent: Event? = null,
    val holidays: List<DbHoliday> = emptyList()
)
