package com.brinorel.lifecompanion.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.ui.fms.InvestmentsScreen
import com.brinorel.lifecompanion.android.ui.fortune.PasswordManagerScreen

/** The Finance tab: a hub over the investment screens, the calculators and the password manager. */
@Composable
fun FinanceScreen() {
    var page by rememberSaveable { mutableStateOf("hub") }
    BackHandler(enabled = page != "hub") { page = "hub" }
    when (page) {
        "investments" -> InvestmentsScreen()
        "calculators" -> CalculatorsScreen()
        "passwords" -> PasswordManagerScreen()
        else -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            HubCard(R.string.finance_fms_title, R.string.finance_fms_desc) { page = "investments" }
            HubCard(R.string.finance_calculators_title, R.string.finance_calculators_desc) { page = "calculators" }
            HubCard(R.string.password_manager_title, R.string.password_manager_desc) { page = "passwords" }
        }
    }
}

@Composable
fun HubCard(title: Int, description: Int, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(description), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
