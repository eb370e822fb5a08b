/*
 * Immutable password manager screen state; a change is made through copy(), and a null error means
 * there is no error to show.
 */
package com.brinorel.lifecompanion.android.viewmodel.fortune

import com.brinorel.lifecompanion.data.models.PasswordEntry

data class PasswordManagerUiState(
    val isLoading: Boolean = false,
    val hasPin: Boolean = false,
    val isUnlocked: Boolean = false,
    val entries: List<PasswordEntry> = emptyList(),
    val error: String? = null
)
