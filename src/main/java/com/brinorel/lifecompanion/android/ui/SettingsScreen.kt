/*
 * Builds the scrollable Settings page from one SettingsUiState collected from SettingsViewModel;
 * nearly every control calls straight into the view model and then redraws from the state it
 * publishes. The account area switches between signed-in profile, forgot-password form and
 * sign-in/sign-up form. The image picker and the contacts permission are Activity Result launchers
 * that must be registered during composition and hand their results back to the view model.
 * Dialogs for wipe confirmation, wipe progress, contact import and sign-up success are drawn after
 * the column, each driven by a state flag.
 */
package com.brinorel.lifecompanion.android.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.SettingsUiState
import com.brinorel.lifecompanion.android.viewmodel.SettingsViewModel
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.SyncManagerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The Settings tab: account, profile, appearance, cloud sync, holiday countries and local data. */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Confirmation for a wipe the user asks for here is kept locally; the wipe-before-login
    // confirmation comes from the view model's showWipeConfirm instead.
    var confirmLocalWipe by remember { mutableStateOf(false) }
    // The picker gives a null uri when the user cancels, and nothing happens then. The picked
    // image is read on the IO dispatcher, and the loaded result goes to uploadAvatar.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { loadPickedImage(context, uri) { viewModel.uploadAvatar(it) } }
    }
    // Only a granted permission starts the import preview; a denial does nothing.
    val contactsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.previewImportContacts()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Section(R.string.account)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // While lockoutRemaining is above zero, the message shows the value the view model
        // reports.
        if (state.lockoutRemaining > 0) {
            Text(stringResource(R.string.account_locked_out, state.lockoutRemaining), color = MaterialTheme.colorScheme.error)
        }
        when {
            // Being signed in takes precedence, so the forgot-password form can show only while
            // signed out.
            state.isAuthenticated -> {
                Text(stringResource(R.string.signed_in_as, state.userEmail ?: ""))
                Button(onClick = viewModel::signOut, enabled = !state.isLoading) { Text(stringResource(R.string.sign_out)) }
                ProfileSection(state, viewModel, onPickImage = {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                })
            }
            state.isForgotPasswordMode -> ForgotPasswordForm(state, viewModel)
            else -> AuthForm(state, viewModel)
        }

        Section(R.string.appearance)
        Text(stringResource(R.string.language))
        // The stored values are the English words "English", "French" and "Chinese"; the
        // country-name choice below matches the same strings.
        Choices(listOf("English" to R.string.english, "French" to R.string.french, "Chinese" to R.string.chinese), state.selectedLanguage, viewModel::setLanguage)
        Text(stringResource(R.string.dark_mode))
        Choices(listOf("system" to R.string.theme_system, "light" to R.string.theme_light, "dark" to R.string.theme_dark), state.darkMode, viewModel::setDarkMode)

        Section(R.string.sync_settings)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.enable_cloud_sync), Modifier.weight(1f))
            // Sync can be switched on or off only while signed in.
            Switch(checked = state.isSyncEnabled, onCheckedChange = viewModel::setSyncEnabled, enabled = state.isAuthenticated)
        }
        Text(stringResource(R.string.sync_frequency))
        Choices(
            listOf(SyncManager.FREQ_HOURLY to R.string.hourly, SyncManager.FREQ_DAILY to R.string.daily,
                SyncManager.FREQ_WEEKLY to R.string.weekly, SyncManager.FREQ_REALTIME to R.string.real_time),
            state.syncFrequency, viewModel::setSyncFrequency
        )
        Text(
            when {
                state.isSyncing || state.syncStatus == SyncManagerState.SYNCING -> stringResource(R.string.syncing)
                state.syncStatus == SyncManagerState.OFFLINE -> stringResource(R.string.sync_status_offline)
                state.lastSyncError != null -> stringResource(R.string.sync_failed) + ": " + state.lastSyncError
                else -> state.syncStatus.name.lowercase().replaceFirstChar { it.uppercase() }
            }
        )
        Button(onClick = viewModel::syncNow, enabled = state.isAuthenticated) { Text(stringResource(R.string.sync_now)) }

        Section(R.string.country_holidays)
        if (state.isHolidaysSyncing) Text(stringResource(R.string.fetching_holidays))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.allCountries.forEach { country ->
                val name = when (state.selectedLanguage) {
                    "French" -> country.nameFr
                    "Chinese" -> country.nameZh
                    else -> null
                } ?: country.nameEn
                FilterChip(
                    selected = country.code in state.selectedHolidayCountryCodes,
                    onClick = { viewModel.toggleHolidayCountry(country.code) },
                    label = { Text(name) }
                )
            }
        }

        Section(R.string.wipe_data)
        // This only opens the local confirmation; the wipe itself starts when the user confirms.
        Button(onClick = { confirmLocalWipe = true }, enabled = !state.isWipingData) { Text(stringResource(R.string.wipe_data)) }
        Button(onClick = {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                viewModel.previewImportContacts()
            } else {
                contactsPermission.launch(Manifest.permission.READ_CONTACTS)
            }
        }, enabled = !state.isImporting) { Text(stringResource(R.string.import_phone_contacts)) }
    }

    // A different account signing in on a device holding another account's data.
    if (state.showWipeConfirm) {
        Confirm(R.string.wipe_data_title, stringResource(R.string.wipe_data_confirm_msg), viewModel::confirmWipeAndLogin, viewModel::cancelWipe)
    }
    if (confirmLocalWipe) {
        Confirm(R.string.wipe_data_title, stringResource(R.string.wipe_data_confirm_msg),
            { confirmLocalWipe = false; viewModel.wipeLocalData() }, { confirmLocalWipe = false })
    }
    if (state.isWipingData) {
        // The progress dialog ignores dismiss requests and has no button, so it stays until
        // isWipingData turns false; wipingProgress drives the bar.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(stringResource(R.string.wiping_data_progress)) },
            text = { LinearProgressIndicator(progress = { state.wipingProgress }, modifier = Modifier.fillMaxWidth()) }
        )
    }
    if (state.showImportConfirm) {
        Confirm(R.string.import_phone_contacts, stringResource(R.string.import_contacts_confirm, state.pendingImportCount),
            viewModel::confirmImportContacts, viewModel::dismissImportConfirm)
    }
    if (state.showImportResult) {
        // The view model reports "added|merged", or "✗ " and the failure.
        val result = state.importResultText ?: ""
        // "5|2" gives counts [5, 2] and the localised message; "✗ timeout" has no numeric parts,
        // so the raw text is shown as it is.
        val counts = result.split("|").mapNotNull { it.toIntOrNull() }
        val text = if (counts.size == 2) stringResource(R.string.import_contacts_result, counts[0], counts[1]) else result
        AlertDialog(
            onDismissRequest = viewModel::dismissImportResult,
            confirmButton = { TextButton(onClick = viewModel::dismissImportResult) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.import_contacts_result_title)) },
            text = { Text(text) }
        )
    }
    if (state.isSignUpSuccess) {
        AlertDialog(
            onDismissRequest = viewModel::resetSignUpSuccess,
            confirmButton = { TextButton(onClick = viewModel::resetSignUpSuccess) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.sign_up)) },
            text = { Text(stringResource(R.string.signup_success)) }
        )
    }
}

/**
 * Email and passwords live in the view model, so they survive switching between sign-in and
 * sign-up. The sign-up flag and full name are local and reset when this form leaves the
 * composition, for example after sign-in.
 */
@Composable
private fun AuthForm(state: SettingsUiState, viewModel: SettingsViewModel) {
    var signUp by remember { mutableStateOf(false) }
    var fullName by remember { mutableStateOf("") }
    Field(R.string.email, state.authEmail, viewModel::updateAuthEmail, KeyboardType.Email)
    Field(R.string.password, state.authPassword, viewModel::updateAuthPassword, KeyboardType.Password)
    if (signUp) {
        Field(R.string.confirm_password, state.authConfirmPassword, viewModel::updateAuthConfirmPassword, KeyboardType.Password)
        Field(R.string.full_name, fullName, { fullName = it })
        Button(onClick = { viewModel.signUp(state.authEmail, state.authPassword, state.authConfirmPassword, fullName) }, enabled = !state.isLoading) {
            Text(stringResource(R.string.sign_up))
        }
    } else {
        Button(onClick = { viewModel.signIn(state.authEmail, state.authPassword) }, enabled = !state.isLoading) {
            Text(stringResource(R.string.sign_in))
        }
        TextButton(onClick = viewModel::showForgotPassword) { Text(stringResource(R.string.forgot_password)) }
    }
    // Switching modes also clears any error left over from the other mode.
    TextButton(onClick = { signUp = !signUp; viewModel.clearError() }) {
        Text(stringResource(if (signUp) R.string.already_have_account else R.string.dont_have_account))
    }
}

/**
 * Shown while signed out in forgot-password mode; the success line appears only after the view
 * model sets isResetSuccess.
 */
@Composable
private fun ForgotPasswordForm(state: SettingsUiState, viewModel: SettingsViewModel) {
    Text(stringResource(R.string.reset_password_desc))
    Field(R.string.email, state.resetEmail, viewModel::updateResetEmail, KeyboardType.Email)
    if (state.isResetSuccess) Text(stringResource(R.string.reset_email_sent))
    Button(onClick = { viewModel.sendPasswordReset(state.resetEmail) }, enabled = !state.isLoading) {
        Text(stringResource(R.string.send_reset_link))
    }
    TextButton(onClick = viewModel::hideForgotPassword) { Text(stringResource(R.string.back_to_sign_in)) }
}

/**
 * Profile editing for a signed-in user: the avatar shows a pending preview before the saved one,
 * and the name falls back to the email when the nickname is blank.
 */
@Composable
private fun ProfileSection(state: SettingsUiState, viewModel: SettingsViewModel, onPickImage: () -> Unit) {
    // Keying remember on profileNickname resets the field whenever the view model publishes a new
    // nickname, replacing any unsaved edit.
    var nickname by remember(state.profileNickname) { mutableStateOf(state.profileNickname ?: "") }
    var avatarUrl by remember { mutableStateOf("") }
    SocialAvatar(imageUrl = state.avatarPreviewUrl ?: state.profileAvatarUrl, name = nickname.ifBlank { state.userEmail ?: "" }, size = 64.dp)
    Field(R.string.nickname, nickname, { nickname = it })
    Button(onClick = onPickImage, enabled = !state.isImporting) { Text(stringResource(R.string.choose_gallery)) }
    // The typed URL stays local; it reaches the view model only through the convert button.
    Field(R.string.avatar_url, avatarUrl, { avatarUrl = it }, KeyboardType.Uri)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { viewModel.convertUrlToBase64(avatarUrl) }, enabled = avatarUrl.isNotBlank() && !state.isImporting) {
            Text(stringResource(R.string.convert_url))
        }
        // Saves the nickname and the previewed avatar (or the current one) with the language.
        Button(onClick = {
            viewModel.updateAppearance(nickname, state.avatarPreviewUrl ?: state.profileAvatarUrl ?: "", state.selectedLanguage)
        }, enabled = !state.isImporting) { Text(stringResource(R.string.save)) }
    }
}

/**
 * Starts a settings section with a divider and a title.
 */
@Composable
private fun Section(title: Int) {
    HorizontalDivider()
    Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun Field(label: Int, value: String, onChange: (String) -> Unit, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun Choices(options: List<Pair<String, Int>>, selected: String, onSelect: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(stringResource(label)) })
        }
    }
}

@Composable
private fun Confirm(title: Int, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(title)) },
        text = { Text(text) }
    )
}
