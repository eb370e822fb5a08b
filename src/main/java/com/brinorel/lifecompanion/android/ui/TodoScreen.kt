package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.TodoViewModel
import com.brinorel.lifecompanion.data.models.Priority
import com.brinorel.lifecompanion.data.models.TodoTask
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone

@Composable
fun TodoScreen(viewModel: TodoViewModel = viewModel()) {
    // Every part of the screen redraws from this single state, including whether the dialog is
    // open and which task is being edited.
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = { viewModel.showAddDialog() }) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_todo))
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // As with notes, the spinner shows only while nothing is loaded yet.
            if (uiState.tasks.isEmpty()) {
                if (uiState.isLoading) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                } else {
                    Text(stringResource(R.string.no_todos), Modifier.align(Alignment.Center))
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by task id so that their state follows the task when the list
                    // order changes.
                    items(uiState.tasks, key = { it.id }) { task ->
                        TodoItem(
                            task = task,
                            onToggle = { viewModel.toggleTaskCompletion(task) },
                            onEdit = { viewModel.showAddDialog(task) },
                            onDelete = { viewModel.deleteTask(task.id) }
                        )
                        // Each row is followed by its own divider, including the last one.
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    // A null editingTask means a new task; otherwise the dialog is prefilled from it.
    if (uiState.showAddDialog) {
        val editing = uiState.editingTask
        TodoDialog(
            task = editing,
            onDismiss = { viewModel.hideAddDialog() },
            onSave = { title, description, priority, dueDate ->
                if (editing == null) {
                    viewModel.addTask(title, description, priority, dueDate)
                } else {
                    // copy keeps id, completion and any other untouched fields; only the four
                    // edited values change.
                    viewModel.updateTask(
                        editing.copy(title = title, description = description, priority = priority, dueDate = dueDate)
                    )
                }
                viewModel.hideAddDialog()
            }
        )
    }
}

/**
 * One task row: tapping the row or the pencil edits, the checkbox toggles, and the bin deletes
 * without asking.
 */
@Composable
private fun TodoItem(task: TodoTask, onToggle: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onEdit).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox's new value is ignored; the view model flips completion from the task
        // itself.
        Checkbox(checked = task.isCompleted, onCheckedChange = { onToggle() })
        Column(Modifier.weight(1f)) {
            Text(
                task.title,
                style = MaterialTheme.typography.titleMedium,
                textDecoration = if (task.isCompleted) TextDecoration.LineThrough else null
            )
            if (task.description.isNotBlank()) {
                Text(task.description, style = MaterialTheme.typography.bodyMedium)
            }
            val due = task.dueDate
            // The line shows the priority label, plus " · " and the date when a due date is set.
            Text(
                priorityLabel(task.priority) + if (due != null) " · " + formatDueDate(due) else "",
                style = MaterialTheme.typography.bodySmall
            )
        }
        IconButton(onClick = onEdit) {
            Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.edit_todo))
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete_todo))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TodoDialog(
    task: TodoTask?,
    onDismiss: () -> Unit,
    onSave: (String, String, Priority, Long?) -> Unit
) {
    // These values are remembered only while the dialog is shown, so each opening starts again
    // from the task or from the defaults.
    var title by remember { mutableStateOf(task?.title ?: "") }
    var description by remember { mutableStateOf(task?.description ?: "") }
    // New tasks start at MEDIUM priority with no due date.
    var priority by remember { mutableStateOf(task?.priority ?: Priority.MEDIUM) }
    var dueDate by remember { mutableStateOf(task?.dueDate) }
    var priorityMenu by remember { mutableStateOf(false) }
    var datePicker by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (task == null) R.string.add_todo else R.string.edit_todo)) },
        text = {
            Column {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(stringResource(R.string.title)) },
                    singleLine = true
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text(stringResource(R.string.description)) }
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.priority))
                    Box {
                        TextButton(onClick = { priorityMenu = true }) { Text(priorityLabel(priority)) }
                        DropdownMenu(expanded = priorityMenu, onDismissRequest = { priorityMenu = false }) {
                            // The menu lists every Priority constant in declaration order; picking
                            // one also closes the menu.
                            Priority.entries.forEach { p ->
                                DropdownMenuItem(
                                    text = { Text(priorityLabel(p)) },
                                    onClick = { priority = p; priorityMenu = false }
                                )
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Event, contentDescription = null)
                    TextButton(onClick = { datePicker = true }) {
                        Text(dueDate?.let { formatDueDate(it) } ?: stringResource(R.string.none))
                    }
                    if (dueDate != null) {
                        // The clear button appears only while a date is set and removes it.
                        IconButton(onClick = { dueDate = null }) {
                            Icon(Icons.Default.Clear, contentDescription = stringResource(R.string.none))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(title.trim(), description.trim(), priority, dueDate) },
                enabled = title.isNotBlank()
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )

    // The picker sits outside the AlertDialog and opens over it; its state is created fresh each
    // time, starting from the current due date.
    if (datePicker) {
        val state = rememberDatePickerState(initialSelectedDateMillis = dueDate)
        DatePickerDialog(
            onDismissRequest = { datePicker = false },
            confirmButton = {
                TextButton(onClick = { dueDate = state.selectedDateMillis; datePicker = false }) {
                    Text(stringResource(R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { datePicker = false }) { Text(stringResource(R.string.cancel)) }
            }
        ) {
            DatePicker(state)
        }
    }
}

@Composable
private fun priorityLabel(priority: Priority): String = stringResource(
    when (priority) {
        Priority.LOW -> R.string.priority_low
        Priority.MEDIUM -> R.string.priority_medium
        Priority.HIGH -> R.string.priority_high
        Priority.URGENT -> R.string.priority_urgent
    }
)

/** The date picker gives midnight UTC of the chosen day, so the day is read back in UTC. */
private fun formatDueDate(millis: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
