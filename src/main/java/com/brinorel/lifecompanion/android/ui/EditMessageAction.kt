/*
 * Submits an edit by passing the message id and the current editText value to the callback.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.runtime.MutableState
import com.brinorel.lifecompanion.data.models.ChatMessage
import kotlin.Unit

internal class EditMessageAction(
  val onEditMessage: (String, String) -> Unit,
  val msg: ChatMessage,
  val editText: MutableState<String>,
  val showEditDialog: MutableState<Boolean>,
) : Function0<Unit> {
  override operator fun invoke() {
    onEditMessage(msg.id, editText.value)
    // The dialog is hidden only after the callback returns. If the callback throws, the dialog
    // stays open.
    showEditDialog.value = false
  }
}
