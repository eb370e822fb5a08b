/*
 * Holds one stored to-do row, keeping completion and deletion flags as Long values and priority as
 * a typed value.
 */
package com.brinorel.lifecompanion.db

import app.cash.sqldelight.ColumnAdapter
import com.brinorel.lifecompanion.data.models.Priority

data class Todo(
    val id: String,
    val title: String,
    val description: String,
    val isCompleted: Long,
    val dueDate: Long?,
    val priority: Priority,
    val category: String,
    val updatedAt: Long,
    val syncStatus: String,
    val isDeleted: Long,
) {
    /**
     * Supplies the column adapter that converts Priority to and from its stored String form.
     */
    class Adapter(val priorityAdapter: ColumnAdapter<Priority, String>)
}
