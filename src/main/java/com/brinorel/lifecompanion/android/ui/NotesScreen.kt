/*
 * Shows the user's notes as coloured cards, with one dialog used both to add a note and to edit
 * one. NotesScreen reads a single state object from MemoViewModel and sends every action back to
 * it: pinning, deleting and opening or closing the dialog. The view model owns which note is being
 * edited. The dialog holds its own field values until Save, then passes plain values back, and
 * NotesScreen decides whether they become a new memo or a copy of the edited one. Colours travel
 * as "#RRGGBB" strings and become Compose colours only when drawn.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.MemoViewModel
import com.brinorel.lifecompanion.data.models.Memo

/** The colours a note can take, stored as the memo's "#RRGGBB" string. */
private val noteColors = listOf("#FFFFFF", "#FFF9C4", "#C8E6C9", "#BBDEFB", "#F8BBD0", "#FFE0B2")

/**
 * The view model defaults to the one scoped to the current owner, so the screen and any other
 * caller of viewModel() in that scope share the same instance.
 */
@Composable
fun NotesScreen(viewModel: MemoViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = { viewModel.showAddDialog() }) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_note))
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The spinner shows only while loading with nothing yet to show; once memos exist, a
            // refresh keeps the list on screen instead of a spinner.
            if (uiState.memos.isEmpty()) {
                if (uiState.isLoading) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                } else {
                    Text(stringResource(R.string.no_notes), Modifier.align(Alignment.Center))
                }
            } else {
                // The list keeps the order the view model gives (pinned notes first).
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keying rows by id lets Compose keep each card's state with its memo when
                    // pinning reorders the list.
                    items(uiState.memos, key = { it.id }) { memo ->
                        NoteItem(
                            memo = memo,
                            onPin = { viewModel.togglePin(memo) },
                            onEdit = { viewModel.showAddDialog(memo) },
                            onDelete = { viewModel.deleteMemo(memo.id) }
                        )
                    }
                }
            }
        }
    }

    // The dialog is in the composition only while showAddDialog is true, so closing it discards
    // its remembered field values and the next opening starts from the memo again.
    if (uiState.showAddDialog) {
        val editing = uiState.editingMemo
        // A null editingMemo means "add"; otherwise the same dialog is prefilled and saving
        // updates that memo.
        NoteDialog(
            memo = editing,
            onDismiss = { viewModel.hideAddDialog() },
            onSave = { title, content, color, tags ->
                if (editing == null) {
                    viewModel.addMemo(title, content, color, tags)
                } else {
                    // copy keeps the memo's id, pin state and every other field not edited here;
                    // only the four dialog values change.
                    viewModel.updateMemo(editing.copy(title = title, content = content, color = color, tags = tags))
                }
                viewModel.hideAddDialog()
            }
        )
    }
}

/**
 * One note card: tapping anywhere on it edits, the pin icon toggles pinning, and the bin deletes
 * straight away without a confirmation.
 */
@Composable
private fun NoteItem(memo: Memo, onPin: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Content colour is fixed to black because the card background is always one of the light note
    // colours, whatever the app theme.
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp).clickable(onClick = onEdit),
        colors = CardDefaults.cardColors(containerColor = noteColor(memo.color), contentColor = Color.Black)
    ) {
        Row(Modifier.padding(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(memo.title, style = MaterialTheme.typography.titleMedium)
                // A note may have a title only; blank content adds no empty line.
                if (memo.content.isNotBlank()) {
                    Text(memo.content, style = MaterialTheme.typography.bodyMedium)
                }
                if (memo.tags.isNotEmpty()) {
                    // Tags ["work", "home"] show as "#work #home".
                    Text(memo.tags.joinToString(" ") { "#$it" }, style = MaterialTheme.typography.bodySmall)
                }
            }
            IconButton(onClick = onPin) {
                // A filled pin marks a pinned note and an outlined pin an unpinned one; both share
                // the same description.
                Icon(
                    if (memo.isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                    contentDescription = stringResource(R.string.pin_note)
                )
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.edit_note))
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete_note))
            }
        }
    }
}

/**
 * Edits stay in local state until Save, so Cancel or dismissing the dialog leaves the memo
 * untouched.
 */
@Composable
private fun NoteDialog(
    memo: Memo?,
    onDismiss: () -> Unit,
    onSave: (String, String, String, List<String>) -> Unit
) {
    var title by remember { mutableStateOf(memo?.title ?: "") }
    var content by remember { mutableStateOf(memo?.content ?: "") }
    // Stored tags are shown comma-joined so that they round-trip through the split on save.
    var tags by remember { mutableStateOf(memo?.tags?.joinToString(", ") ?: "") }
    // New notes start white, the first entry of noteColors.
    var color by remember { mutableStateOf(memo?.color ?: noteColors.first()) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (memo == null) R.string.add_note else R.string.edit_note)) },
        text = {
            Column {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(stringResource(R.string.title)) },
                    singleLine = true
                )
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    label = { Text(stringResource(R.string.note_content)) }
                )
                OutlinedTextField(
                    value = tags,
                    onValueChange = { tags = it },
                    label = { Text(stringResource(R.string.note_tags)) },
                    singleLine = true
                )
                Text(stringResource(R.string.color), Modifier.padding(top = 8.dp))
                Row {
                    // The selected swatch gets a thicker border in the theme's primary colour; the
                    // others get a thin grey one.
                    noteColors.forEach { c ->
                        Box(
                            Modifier
                                .padding(4.dp)
                                .size(32.dp)
                                .background(noteColor(c), CircleShape)
                                .border(
                                    if (c == color) 3.dp else 1.dp,
                                    if (c == color) MaterialTheme.colorScheme.primary else Color.Gray,
                                    CircleShape
                                )
                                .clickable { color = c }
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // Tags are typed comma-separated; the repository stores them comma-joined.
                    val tagList = tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    onSave(title.trim(), content, color, tagList)
                },
                enabled = title.isNotBlank() || content.isNotBlank()
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}

/**
 * Turns a stored "#RRGGBB" string into a Compose colour; any string parseColor rejects is drawn
 * white rather than crashing the list.
 */
private fun noteColor(hex: String): Color =
    try { Color(android.graphics.Color.parseColor(hex)) } catch (e: IllegalArgumentException) { Color.White }
