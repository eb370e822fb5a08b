/*
 * Hosts the app's single activity. The activity first obtains the settings view model, then draws
 * MainScreen inside a theme that follows the dark-mode flow. MainScreen keeps the selected tab's
 * route in saved state and swaps the content area under a bottom bar built from tabs. startSync
 * registers each synced repository with SyncManager under the repository's table name and only
 * then starts SyncManager, so every table is known before syncing begins.
 */
package com.brinorel.lifecompanion.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brinorel.lifecompanion.android.ui.CalendarScreen
import com.brinorel.lifecompanion.android.ui.FinanceScreen
import com.brinorel.lifecompanion.android.ui.NotesScreen
import com.brinorel.lifecompanion.android.ui.TodoScreen
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.android.viewmodel.SettingsViewModel
import com.brinorel.lifecompanion.utils.SupabaseConfig
import com.brinorel.lifecompanion.android.ui.Screen
import com.brinorel.lifecompanion.android.ui.SettingsScreen
import com.brinorel.lifecompanion.android.ui.SocialScreen

/**
 * This order is the order of the bottom bar items. MainScreen's route check must name every route,
 * because any route it does not match falls through to Settings.
 */
val tabs = listOf(Screen.Calendar, Screen.Todo, Screen.Notes, Screen.Finance, Screen.Social, Screen.Settings)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SettingsViewModel.initializeData sets up the database and the repositories before any tab's
        // view model reads them, and starts the sync.
        ViewModelProvider(this)[SettingsViewModel::class.java]
        setContent {
            // collectAsState recomposes the theme each time the dark-mode flow emits, so changing
            // the setting restyles the whole tree at once.
            val darkMode by SupabaseConfig.darkModeFlow.collectAsState()
            LifeCompanionTheme(darkMode) { MainScreen() }
        }
    }
}

/** Every synced repository, under its table name, and the background sync that runs them. */
fun startSync() {
    // This list fixes which tables take part in syncing; a repository left out here is never
    // registered by this function.
    listOf(
        SupabaseConfig.getTodoRepository(), SupabaseConfig.getMemoRepository(), SupabaseConfig.calendarRepository,
        SupabaseConfig.getContactRepository(), SupabaseConfig.chatConnectionRepository, SupabaseConfig.chatMessageRepository,
        SupabaseConfig.discussionRepository, SupabaseConfig.discussionCommentRepository
    ).forEach { SyncManager.registerRepository(it.tableName, it) }
    SyncManager.start()
}

/** The app's theme: "dark" and "light" are forced, anything else ("system") follows the device. */
@Composable
fun LifeCompanionTheme(darkMode: String = "system", content: @Composable () -> Unit) {
    // Example: "system" on a device in night mode gives dark; an unknown value behaves the same as
    // "system".
    val dark = when (darkMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
}

@Composable
fun MainScreen() {
    // rememberSaveable keeps the route across rotation and process recreation, and the first
    // launch starts on Calendar.
    var route by rememberSaveable { mutableStateOf(Screen.Calendar.route) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // There is one item per entry in tabs, and the highlight compares routes, so only
                // the item matching the state is selected. The icon has no content description
                // because the label text already names the tab.
                tabs.forEach { screen ->
                    NavigationBarItem(
                        selected = route == screen.route,
                        onClick = { route = screen.route },
                        icon = { Icon(screen.icon, contentDescription = null) },
                        label = { Text(stringResource(screen.labelRes)) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Settings is the else branch, so both the Settings route and any unknown route show
            // SettingsScreen.
            when (route) {
                Screen.Calendar.route -> CalendarScreen()
                Screen.Todo.route -> TodoScreen()
                Screen.Notes.route -> NotesScreen()
                Screen.Finance.route -> FinanceScreen()
                Screen.Social.route -> SocialScreen()
                else -> SettingsScreen()
            }
        }
    }
}
