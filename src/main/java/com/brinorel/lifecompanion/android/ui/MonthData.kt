/*
 * Pairs a month's start as a Long with its name and events.
 */
package com.brinorel.lifecompanion.android.ui

import com.brinorel.lifecompanion.data.models.Event

data class MonthData(
    val monthStart: Long,
    val monthName: String,
    val events: List<Event>
)
