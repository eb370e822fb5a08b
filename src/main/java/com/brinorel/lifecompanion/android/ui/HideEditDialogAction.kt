/*
 * Click handler that closes the edit dialog by setting the shared showEditDialog state to false.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.runtime.MutableState

internal class HideEditDialogAction(val showEditDialog: MutableState<Boolean>) : Function0<Unit> {
  override operator fun invoke() {
    showEditDialog.value = false
  }
}
