/*
 * Shows the user's alerts and signals in one lazy list driven by AlertsViewModel's state, and adds
 * alerts through a dialog. Every change goes through the view model (saveAlert, deleteAlert,
 * toggleSignals or refresh), and the list redraws only when uiState changes, never from local
 * edits. The dialog's inputs are local Compose state. Its chip choices for type, comparator and
 * direction come from the code lists in uiState.codes, drawn by CodeChips.
 */
package com.brinorel.lifecompanion.android.ui.fms

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.fms.AlertsViewModel
import com.brinorel.lifecompanion.data.models.FmsAlert
import com.brinorel.lifecompanion.data.models.FmsCode
import com.brinorel.lifecompanion.utils.SupabaseConfig

/** Alerts: the user's alerts (enable, disable, delete, add) and the signal alerts with my signals. */
@Composable
fun AlertsScreen(viewModel: AlertsViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    var adding by remember { mutableStateOf(false) }

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            ScreenHeader(R.string.dashboard_alerts, uiState.isLoading, uiState.error) { viewModel.refresh() }
            Button(onClick = { adding = true }) { Text(stringResource(R.string.fms_add_alert)) }
        }
        // Alert and signal rows share one LazyColumn, where keys must be unique. Alert keys join
        // id, symbol and type, and signal keys carry a "signal|" prefix, so a key like
        // "signal|AAPL" never equals an alert's.
        items(uiState.alerts, key = { "${it.id}|${it.symbol}|${it.alertTypeId}" }) { alert ->
            Card(Modifier.fillMaxWidth()) {
                // Toggling saves a copy with enabled flipped, e.g. an enabled alert is saved with
                // enabled false; the card shows the change once the view model's state updates.
                AlertsCardContent(alert, onToggle = { viewModel.saveAlert(it.copy(enabled = !it.enabled)) }, onDelete = { viewModel.deleteAlert(it) }, uiState = uiState)
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.dashboard_signals), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.fms_signals_desc), style = MaterialTheme.typography.bodySmall)
                }
                // The switch shows uiState.signalsEnabled and passes the requested new value to
                // toggleSignals.
                Switch(checked = uiState.signalsEnabled, onCheckedChange = { viewModel.toggleSignals(it) })
            }
        }
        items(uiState.signals, key = { "signal|" + it.symbol }) { sta ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(sta.symbol, fontWeight = FontWeight.Bold)
                    sta.buySignal?.let { Text("${stringResource(R.string.fms_buy)}: $it ${sta.buyReason ?: ""}") }
                    sta.sellSignal?.let { Text("${stringResource(R.string.fms_sell)}: $it ${sta.sellReason ?: ""}") }
                }
            }
        }
    }

    // The field state is remembered inside this branch, so it is dropped when the dialog closes
    // and every new alert starts with empty fields and no chips chosen.
    if (adding) {
        var symbol by remember { mutableStateOf("") }
        var type by remember { mutableStateOf<String?>(null) }
        var comparator by remember { mutableStateOf<String?>(null) }
        var value by remember { mutableStateOf("") }
        var direction by remember { mutableStateOf<String?>(null) }
        var note by remember { mutableStateOf("") }
        // Save is enabled only with a non-blank symbol, a chosen type and a value that is blank or
        // a number, so type is non-null when saving. The symbol is trimmed and upper-cased (" aapl
        // " becomes "AAPL"), a blank note or value becomes null, and a missing stored user id is
        // sent as GUEST.
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text(stringResource(R.string.fms_add_alert)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(symbol, { symbol = it }, label = { Text(stringResource(R.string.fms_symbol)) }, singleLine = true)
                    // If the type code list is missing from uiState.codes, no chips appear, so no
                    // type can be chosen and Save stays disabled.
                    CodeChips(R.string.fms_type, uiState.codes["ALERTTYPEID"].orEmpty(), type) { type = it }
                    CodeChips(R.string.fms_comparator, uiState.codes["COMPARATOR"].orEmpty(), comparator) { comparator = it }
                    OutlinedTextField(value, { value = it }, label = { Text(stringResource(R.string.fms_value)) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    CodeChips(R.string.fms_direction, uiState.codes["DIRECTION"].orEmpty(), direction) { direction = it }
                    OutlinedTextField(note, { note = it }, label = { Text(stringResource(R.string.note)) })
                }
            },
            confirmButton = {
                TextButton(enabled = symbol.isNotBlank() && type != null && (value.isBlank() || value.toDoubleOrNull() != null), onClick = {
                    viewModel.saveAlert(FmsAlert(
                        userId = SupabaseConfig.getPersistedUserId() ?: "GUEST",
                        alertTypeId = type!!.toInt(),
                        comparator = comparator?.toIntOrNull(),
                        userValue = value.toDoubleOrNull(),
                        symbol = symbol.trim().uppercase(),
                        note = note.ifBlank { null },
                        direction = direction?.toIntOrNull()
                    ))
                    adding = false
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/**
 * A chip is selected when its code equals selected. Clicking any chip, even the selected one,
 * reports its code, so a choice can be changed but not cleared.
 */
@Composable
private fun CodeChips(label: Int, codes: List<FmsCode>, selected: String?, onSelect: (String) -> Unit) {
    Text(stringResource(label), style = MaterialTheme.typography.labelMedium)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        codes.forEach { code -> FilterChip(selected = code.code == selected, onClick = { onSelect(code.code) }, label = { Text(code.descript) }) }
    }
}
