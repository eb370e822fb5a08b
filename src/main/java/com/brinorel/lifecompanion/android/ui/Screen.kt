/*
 * Defines the fixed set of app destinations. Each one pairs a navigation route string with a label
 * string resource and a Material icon.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

import com.brinorel.lifecompanion.android.R

/**
 * The class is sealed, so every subclass is one of the six objects below, and a when over Screen
 * can be exhaustive. None of them overrides requiresAuth, so it stays false for each.
 */
sealed class Screen(val route: String, @StringRes val labelRes: Int, val icon: ImageVector, val requiresAuth: Boolean = false) {
    object Calendar : Screen("calendar", R.string.tab_calendar, Icons.Default.CalendarMonth)
    object Todo : Screen("todo", R.string.tab_todo, Icons.Default.CheckBox)
    object Notes : Screen("notes", R.string.tab_notes, Icons.Default.Description)
    object Finance : Screen("finance", R.string.tab_finance, Icons.Default.AccountBalanceWallet)
    object Social : Screen("social", R.string.tab_social, Icons.Default.Forum)
    object Settings : Screen("settings", R.string.tab_settings, Icons.Default.Settings)
}
