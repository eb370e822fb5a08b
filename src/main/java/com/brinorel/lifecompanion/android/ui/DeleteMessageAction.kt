/*
 * Click handler that forwards the captured message's id to the delete callback.
 */
package com.brinorel.lifecompanion.android.ui

import com.brinorel.lifecompanion.data.models.ChatMessage

internal class DeleteMessageAction(
  val onDeleteMessage: (String) -> Unit,
  val msg: ChatMessage,
) : Function0<Unit> {
  override operator fun invoke() {
    onDeleteMessage(msg.id)
  }
}
