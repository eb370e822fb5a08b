package com.brinorel.lifecompanion.android.ui.fortune

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.fortune.PasswordManagerViewModel
import com.brinorel.lifecompanion.data.models.PasswordEntry

/** The password manager: PIN setup and unlock, entries grouped by category, add/edit/delete, sync, PIN reset. */
@Composable
fun PasswordManagerScreen(viewModel: PasswordManagerViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    var resetting by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<PasswordEntry?>(null) }
    var adding by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        when {
            resetting -> ResetPinForm(viewModel) { resetting = false }
            !state.isUnlocked -> PinForm(state.hasPin, state.error, viewModel) { resetting = true }
            else -> {
                Row {
                    Text(stringResource(R.string.password_manager_title), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    IconButton(onClick = { viewModel.syncEntries() }) { Icon(Icons.Default.Sync, stringResource(R.string.sync_now)) }
                    IconButton(onClick = { adding = true }) { Icon(Icons.Default.Add, stringResource(R.string.password_manager_add_title)) }
                    IconButton(onClick = { viewModel.lock() }) { Icon(Icons.Default.Lock, "Lock") }
                }
                // Categories such as "Work/Mail" nest: each part is a level of the tree
                val root = TreeNode()
                state.entries.forEach { entry ->
                    var node = root
                    entry.category.split("/").map { it.trim() }.filter { it.isNotEmpty() }.forEach { part ->
                        node = node.children.getOrPut(part) { TreeNode() }
                    }
                    node.entries.add(entry)
                }
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    TreeLevel(root, 0, viewModel) { editing = it }
                }
            }
        }
    }

    if (adding || editing != null) {
        EntryDialog(editing, onDismiss = { adding = false; editing = null }) { category, name, url, username, password, note ->
            viewModel.saveEntry(category, name, url, username, password, note, editing)
            adding = false
            editing = null
        }
    }
}

@Composable
private fun PinForm(hasPin: Boolean, error: String?, viewModel: PasswordManagerViewModel, onForgot: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    Text(stringResource(R.string.password_manager_title), style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(
        value = pin,
        onValueChange = { pin = it },
        label = { Text(stringResource(if (hasPin) R.string.password_manager_enter_pin else R.string.password_manager_pin_hint)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true
    )
    if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
    if (hasPin) {
        Button(onClick = { viewModel.unlock(pin); pin = "" }) { Text(stringResource(R.string.password_manager_unlock)) }
        TextButton(onClick = { viewModel.unlockViaBiometric() }) { Text(stringResource(R.string.password_manager_biometric)) }
        TextButton(onClick = onForgot) { Text(stringResource(R.string.password_manager_forgot_pin)) }
    } else {
        Button(onClick = { viewModel.setPin(pin); pin = "" }) { Text(stringResource(R.string.password_manager_setup_pin)) }
    }
}

@Composable
private fun ResetPinForm(viewModel: PasswordManagerViewModel, onDone: () -> Unit) {
    var password by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    Text(stringResource(R.string.password_manager_reset_pin), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.password_manager_reset_pin_desc))
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text(stringResource(R.string.password_manager_account_password)) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true
    )
    if (failed) Text(stringResource(R.string.login_failed), color = MaterialTheme.colorScheme.error)
    Row {
        TextButton(onClick = onDone) { Text(stringResource(R.string.cancel)) }
        Button(onClick = { viewModel.resetPinChallenge(password) { ok -> if (ok) onDone() else failed = true } }) {
            Text(stringResource(R.string.password_manager_reset))
        }
    }
}

@Composable
private fun TreeLevel(node: TreeNode, depth: Int, viewModel: PasswordManagerViewModel, onEdit: (PasswordEntry) -> Unit) {
    node.entries.forEach { EntryCard(it, depth, viewModel, onEdit) }
    node.children.toSortedMap().forEach { (name, child) ->
        Text(name, Modifier.padding(start = (16 * depth).dp, top = 8.dp), style = MaterialTheme.typography.titleMedium)
        TreeLevel(child, depth + 1, viewModel, onEdit)
    }
}

@Composable
private fun EntryCard(entry: PasswordEntry, depth: Int, viewModel: PasswordManagerViewModel, onEdit: (PasswordEntry) -> Unit) {
    var shown by remember(entry.encryptedPassword) { mutableStateOf<String?>(null) }
    Card(Modifier.fillMaxWidth().padding(start = (16 * depth).dp, top = 4.dp)) {
        Row(Modifier.padding(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(entry.name, style = MaterialTheme.typography.titleSmall)
                if (entry.username.isNotEmpty()) Text(entry.username)
                if (entry.url.isNotEmpty()) Text(entry.url, style = MaterialTheme.typography.bodySmall)
                Text(shown ?: "••••••••")
                if (entry.note.isNotEmpty()) Text(entry.note, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = { shown = if (shown == null) viewModel.decryptPasswordSync(entry.encryptedPassword) else null }) {
                Icon(Icons.Default.Visibility, stringResource(R.string.password_manager_password))
            }
            IconButton(onClick = { onEdit(entry) }) { Icon(Icons.Default.Edit, stringResource(R.string.password_manager_edit_title)) }
            IconButton(onClick = { viewModel.deleteEntry(entry.id) }) { Icon(Icons.Default.Delete, "Delete") }
        }
    }
}

@Composable
private fun EntryDialog(
    entry: PasswordEntry?,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String, String) -> Unit
) {
    var category by remember { mutableStateOf(entry?.category ?: "") }
    var name by remember { mutableStateOf(entry?.name ?: "") }
    var url by remember { mutableStateOf(entry?.url ?: "") }
    var username by remember { mutableStateOf(entry?.username ?: "") }
    var password by remember { mutableStateOf("") }
    var note by remember { mutableStateOf(entry?.note ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (entry == null) R.string.password_manager_add_title else R.string.password_manager_edit_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(category, { category = it }, label = { Text(stringResource(R.string.password_manager_category)) }, singleLine = true)
                OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.password_manager_name)) }, singleLine = true)
                OutlinedTextField(url, { url = it }, label = { Text(stringResource(R.string.password_manager_url)) }, singleLine = true)
                OutlinedTextField(username, { username = it }, label = { Text(stringResource(R.string.password_manager_username)) }, singleLine = true)
                // An empty password on edit keeps the stored one
                OutlinedTextField(
                    password, { password = it },
                    label = { Text(stringResource(if (entry == null) R.string.password_manager_password else R.string.password_manager_new_password_optional)) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                OutlinedTextField(note, { note = it }, label = { Text(stringResource(R.string.password_manager_note)) })
            }
        },
        confirmButton = { TextButton(onClick = { onSave(category, name, url, username, password, note) }) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}
