/*
 * One event row with Long start, optional end, optional recurrence fields, update time and sync
 * status.
 */
package com.brinorel.lifecompanion.db

data class Event(
    val id: String,
    val title: String,
    val description: String,
    val startDatetime: Long,
    val endDatetime: Long?,
    val color: String,
    val isCompleted: Long,
    val recurrenceRule: String?,
    val recurrenceEndDate: Long?,
    val updatedAt: Long,
    val syncStatus: String
)
