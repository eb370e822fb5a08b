/*
 * Click handler that opens the edit dialog by setting the shared showEditDialog state to true.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.runtime.MutableState

internal class ShowEditDialogAction(val showEditDialog: MutableState<Boolean>) : Function0<Unit> {
  override operator fun invoke() {
    showEditDialog.value = true
  }
}
