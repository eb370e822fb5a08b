/*
 * Shows one alert as a row inside a column-scoped card: a text column with the symbol, a condition
 * line and an optional note, then an enable switch and a delete button. The condition line turns
 * codes into text using lookup tables in the UI state. The composable keeps no state. Toggling
 * hands the whole alert back to the caller and deleting hands back only its id, so the caller must
 * update the data that is passed back in.
 */
package com.brinorel.lifecompanion.android.ui.fms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brinorel.lifecompanion.android.viewmodel.fms.AlertsUiState
import com.brinorel.lifecompanion.data.models.FmsAlert

/**
 * Content of the Card shown for an alert item: symbol, condition text, optional note,
 * an enable switch and a delete button.
 */
@Composable
fun ColumnScope.AlertsCardContent(
    alert: FmsAlert,
    onToggle: (FmsAlert) -> Unit,
    onDelete: (Int) -> Unit,
    uiState: AlertsUiState
) {
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives this column all the width left after the switch and button, so long text
        // wraps instead of pushing the controls off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = alert.symbol,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // Table codes are strings, so the numeric type id is compared through toString. If the
            // table or the entry is missing, id 3 shows as "Type 3".
            val typeDesc = uiState.codes["ALERTTYPEID"]
                ?.find { it.code == alert.alertTypeId.toString() }
                ?.descript
                ?: "Type ${alert.alertTypeId}"
            // An unmatched comparator becomes an empty string, which leaves a double space in the
            // line, such as "Type 3  50".
            val operatorDesc = uiState.codes["COMPARATOR"]
                ?.find { it.code == alert.comparator.toString() }
                ?.descript
                ?: ""
            // A null userValue prints as nothing rather than "null".
            Text(
                text = "$typeDesc $operatorDesc ${alert.userValue ?: ""}",
                style = MaterialTheme.typography.bodyMedium
            )
            // This check rules out null before the !! below, and it also hides blank notes.
            if (!alert.note.isNullOrBlank()) {
                Text(
                    text = alert.note!!,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The switch only mirrors alert.enabled and ignores the new checked value, so it stays
        // unchanged until the caller flips enabled.
        Switch(
            checked = alert.enabled,
            onCheckedChange = { onToggle(alert) }
        )
        IconButton(
            onClick = { onDelete(alert.id) }
        ) {
            Icon(
                Icons.Default.Delete,
                contentDescription = "Delete",
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
}
