/*
 * The contacts tab: a searchable list, an add/edit dialog and a delete confirmation, all driven by
 * ContactViewModel's uiState. The screen filters the view model's contacts by the current query
 * and opens the dialog through showAddDialog, with a contact to edit or without one to add. On
 * save it calls addContact or updateContact depending on whether a contact was being edited.
 * ContactDialog edits a local copy through Field and CodeField. Code lists come from the ui state,
 * and they show descriptions while storing codes.
 */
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.ContactViewModel
import com.brinorel.lifecompanion.android.viewmodel.ContactUiState
import com.brinorel.lifecompanion.data.models.Contact
import com.brinorel.lifecompanion.data.models.FmsCode
import com.brinorel.lifecompanion.utils.SupabaseConfig
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone

@Composable
fun ContactsScreen(viewModel: ContactViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    // The contact awaiting delete confirmation. While it is non-null the confirm dialog is shown,
    // and confirming, cancelling or dismissing clears it.
    var deleting by remember { mutableStateOf<Contact?>(null) }
    // The view model only records the query; the list keeps its sorted order and is filtered here.
    val query = uiState.searchQuery.trim()
    // A blank or whitespace-only query shows every contact. Otherwise a contact stays if the query
    // appears, ignoring case, in its display name, company, email or any phone field; e.g. "acme"
    // matches the company "ACME Ltd".
    val shown = uiState.contacts.filter { c ->
        query.isEmpty() || listOf(displayName(c), c.company, c.email, c.cellphone, c.homePhone, c.workPhone)
            .any { it.contains(query, ignoreCase = true) }
    }

    // The add button calls showAddDialog with no contact, which makes the dialog an add. Tapping a
    // row passes that contact, which opens it for editing.
    Scaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = { viewModel.showAddDialog() }) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_contact))
            }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The field shows the untrimmed query, and searchContacts receives every keystroke.
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = viewModel::searchContacts,
                label = { Text(stringResource(R.string.search_contacts)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(8.dp)
            )
            Box(Modifier.fillMaxSize()) {
                // With nothing to show, a spinner appears while loading and the not-found text
                // otherwise. The text also appears when a query matches nothing.
                if (shown.isEmpty()) {
                    if (uiState.isLoading) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    } else {
                        Text(stringResource(R.string.no_contacts_found), Modifier.align(Alignment.Center))
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Rows are keyed by contact id, and LazyColumn requires these keys to be
                        // unique within the list.
                        items(shown, key = { it.id }) { contact ->
                            Row(
                                Modifier.fillMaxWidth().clickable { viewModel.showAddDialog(contact) }.padding(horizontal = 16.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(displayName(contact), style = MaterialTheme.typography.titleMedium)
                                    // The detail line joins company, the first non-blank of
                                    // mobile, home and work phone, and email with " · ", skipping
                                    // blanks. If all of them are blank, the line is left out.
                                    val detail = listOf(contact.company, contact.cellphone.ifBlank { contact.homePhone.ifBlank { contact.workPhone } }, contact.email)
                                        .filter { it.isNotBlank() }.joinToString(" · ")
                                    if (detail.isNotEmpty()) Text(detail, style = MaterialTheme.typography.bodySmall)
                                }
                                // Delete only opens the confirmation; nothing is removed until
                                // Confirm is pressed.
                                IconButton(onClick = { deleting = contact }) {
                                    Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete_contact))
                                }
                            }
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }

    if (uiState.showAddDialog) {
        // editingContact decides both how the dialog opens and which view-model call Save makes:
        // null means add, anything else means update.
        val editing = uiState.editingContact
        // Save hides the dialog right after handing the contact to the view model.
        ContactDialog(
            contact = editing,
            uiState = uiState,
            onDismiss = { viewModel.hideAddDialog() },
            onSave = {
                if (editing == null) viewModel.addContact(it) else viewModel.updateContact(it)
                viewModel.hideAddDialog()
            }
        )
    }

    deleting?.let { contact ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.delete_contact)) },
            text = { Text(displayName(contact)) },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteContact(contact.id); deleting = null }) {
                    Text(stringResource(R.string.confirm))
                }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/**
 * Blank names are skipped, so a first name "A" with a blank last name gives "A" with no trailing
 * space. With both names blank, the company is used, and with the company empty too, the email.
 */
private fun displayName(c: Contact): String =
    listOf(c.firstName, c.lastName).filter { it.isNotBlank() }.joinToString(" ").ifEmpty { c.company.ifEmpty { c.email } }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContactDialog(contact: Contact?, uiState: ContactUiState, onDismiss: () -> Unit, onSave: (Contact) -> Unit) {
    // The draft is taken once, when the dialog enters composition, and is changed only through
    // copy. Nothing reaches the view model until Save. A new contact starts from Contact with an
    // empty id.
    var c by remember { mutableStateOf(contact ?: Contact(id = "")) }
    var datePicker by remember { mutableStateOf(false) }

    // Save is enabled only when first name, last name or company is non-blank, so a contact saved
    // here has at least one of those three.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (contact == null) R.string.add_contact else R.string.edit_contact)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                CodeField(R.string.contact_type, c.type, codes(uiState.contactTypes)) { c = c.copy(type = it) }
                // The model has one title field: typed freely (a job title) or picked from the title codes.
                CodeField(R.string.title, c.title, codes(uiState.titleCodes), editable = true) { c = c.copy(title = it) }
                Field(R.string.first_name, c.firstName) { c = c.copy(firstName = it) }
                Field(R.string.last_name, c.lastName) { c = c.copy(lastName = it) }
                // A null gender shows as empty, and choosing an option stores its code.
                CodeField(R.string.gender, c.gender ?: "", codes(uiState.genderCodes)) { c = c.copy(gender = it) }
                Field(R.string.company, c.company) { c = c.copy(company = it) }
                Field(R.string.mobile, c.cellphone, phone = true) { c = c.copy(cellphone = it) }
                Field(R.string.home_phone, c.homePhone, phone = true) { c = c.copy(homePhone = it) }
                Field(R.string.work_phone, c.workPhone, phone = true) { c = c.copy(workPhone = it) }
                Field(R.string.fax, c.fax, phone = true) { c = c.copy(fax = it) }
                Field(R.string.email, c.email) { c = c.copy(email = it) }
                Field(R.string.address, c.address1) { c = c.copy(address1 = it) }
                Field(R.string.address, c.address2) { c = c.copy(address2 = it) }
                Field(R.string.city, c.city) { c = c.copy(city = it) }
                Field(R.string.state, c.state) { c = c.copy(state = it) }
                Field(R.string.zip_code, c.zipCode) { c = c.copy(zipCode = it) }
                // A country stores its code and shows its name in the selected language. French
                // and Chinese use their own names; any other language, or a missing translation,
                // falls back to the English name.
                CodeField(R.string.country, c.country, uiState.countries.map { country ->
                    country.code to (when (SupabaseConfig.selectedLanguage) {
                        "French" -> country.nameFr
                        "Chinese" -> country.nameZh
                        else -> null
                    } ?: country.nameEn)
                }) { c = c.copy(country = it) }
                TextButton(onClick = { datePicker = true }) {
                    // With no birthday, the text after the colon is empty.
                    Text(stringResource(R.string.birthday) + ": " + (c.birthday?.let { formatBirthday(it) } ?: ""))
                }
                CodeField(R.string.relationship, c.relationship, codes(uiState.relationshipCodes)) { c = c.copy(relationship = it) }
                Field(R.string.website, c.url) { c = c.copy(url = it) }
                Field(R.string.note, c.note, singleLine = false) { c = c.copy(note = it) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(c) },
                enabled = c.firstName.isNotBlank() || c.lastName.isNotBlank() || c.company.isNotBlank()
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )

    if (datePicker) {
        // The picker state is created each time the picker opens and starts on the current
        // birthday. Confirming copies the selection, which may be null and then clears the
        // birthday; cancelling leaves the birthday unchanged.
        val state = rememberDatePickerState(initialSelectedDateMillis = c.birthday)
        DatePickerDialog(
            onDismissRequest = { datePicker = false },
            confirmButton = {
                TextButton(onClick = { c = c.copy(birthday = state.selectedDateMillis); datePicker = false }) {
                    Text(stringResource(R.string.ok))
                }
            },
            dismissButton = { TextButton(onClick = { datePicker = false }) { Text(stringResource(R.string.cancel)) } }
        ) {
            DatePicker(state)
        }
    }
}

@Composable
private fun Field(label: Int, value: String, phone: Boolean = false, singleLine: Boolean = true, onChange: (String) -> Unit) {
    // Phone fields get the phone keyboard and PhoneVisualTransformation. That only changes how the
    // text is displayed, so onChange still receives the typed text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(stringResource(label)) },
        singleLine = singleLine,
        visualTransformation = if (phone) PhoneVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (phone) KeyboardType.Phone else KeyboardType.Text)
    )
}

/** A field whose value is one of the given (code, name) options, shown by name; editable ones also take typed text. */
@Composable
private fun CodeField(label: Int, value: String, options: List<Pair<String, String>>, editable: Boolean = false, onChange: (String) -> Unit) {
    // Each field keeps its own menu state, opened by the trailing icon.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The field shows the name of the option whose code equals value, or else the value
        // itself. Read-only fields change only through the menu. Editable ones pass typed text
        // straight to onChange, so they can hold text that is not a code.
        OutlinedTextField(
            value = options.firstOrNull { it.first == value }?.second ?: value,
            onValueChange = onChange,
            readOnly = !editable,
            label = { Text(stringResource(label)) },
            singleLine = true,
            trailingIcon = {
                IconButton(onClick = { expanded = true }) { Icon(Icons.Default.ArrowDropDown, contentDescription = stringResource(label)) }
            }
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking an item stores its code, not its name, and closes the menu.
            options.forEach { (code, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { onChange(code); expanded = false })
            }
        }
    }
}

/**
 * Turns code records into (code, descript) pairs for CodeField.
 */
private fun codes(list: List<FmsCode>) = list.map { it.code to it.descript }

/** The date picker gives midnight UTC of the chosen day, so the day is read back in UTC. */
private fun formatBirthday(millis: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
