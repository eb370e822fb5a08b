/*
 * Draws the check button that confirms an edit. It is enabled only when the edited text is
 * non-blank and differs from the message's current text. Clicking runs EditMessageAction, which
 * submits the text and closes the dialog.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brinorel.lifecompanion.data.models.ChatMessage
import kotlin.Unit

internal class EditIconButton(
  val onEditMessage: (String, String) -> Unit,
  val msg: ChatMessage,
  val editText: MutableState<String>,
  val showEditDialog: MutableState<Boolean>,
) : Function2<Composer?, Int, Unit> {
  private val content: @Composable () -> Unit = {
    val onClick = remember(onEditMessage, msg) {
      // The action is remembered only by callback and message. It still reads editText and
      // showEditDialog through their states at click time, so the latest typed text is sent.
      EditMessageAction(onEditMessage, msg, editText, showEditDialog)
    }
    IconButton(
      onClick = onClick,
      enabled = editText.value.isNotBlank() && editText.value != msg.message,
    ) {
      Icon(Icons.Default.Check, contentDescription = null)
    }
  }

  // A composable lambda is compiled to a (Composer, Int) function, so it can be invoked directly.
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(composer: Composer?, changed: Int) {
    (content as (Composer, Int) -> Unit)(composer!!, changed)
  }
}
