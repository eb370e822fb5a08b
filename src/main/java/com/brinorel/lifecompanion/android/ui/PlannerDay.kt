/*
 * Holds one planner day's date, day number, month and day names, today flag, and events.
 */
package com.brinorel.lifecompanion.android.ui

import com.brinorel.lifecompanion.data.models.Event

data class PlannerDay(
    val date: Long,
    val dayOfMonth: Int,
    val monthName: String,
    val dayName: String,
    val isToday: Boolean,
    val events: List<Event>
)
