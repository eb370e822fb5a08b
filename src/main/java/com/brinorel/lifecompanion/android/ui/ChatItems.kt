/*
 * Compose rows for the chat feature: message bubbles, the AI waiting indicator, conversation rows,
 * invitation rows and user search rows. Rows that show another person load that profile through
 * rememberProfile, which asks SupabaseConfig.chatRepository and shows a placeholder built from the
 * id until it answers. User actions leave through callbacks or ChatViewModel calls. Menus and
 * dialogs keep their open state locally in each row.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.ChatViewModel
import com.brinorel.lifecompanion.data.models.ChatConnection
import com.brinorel.lifecompanion.data.models.ChatMessage
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.utils.SupabaseConfig
import java.text.DateFormat
import java.util.Date

// The other party's profile from the local cache (or the server); a bare Profile until it loads
@Composable
private fun rememberProfile(userId: String): Profile {
    // produceState is keyed on userId, so a row reused for another user restarts the lookup
    // instead of keeping the old profile. The initial null is replaced below by the bare Profile.
    val profile by produceState<Profile?>(null, userId) { value = SupabaseConfig.chatRepository.getProfile(userId) }
    return profile ?: Profile(userId)
}

// A bubble on the sender's side; a long press shows the date, and Edit/Delete for one's own messages
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatMessageItem(
    msg: ChatMessage,
    currentUserId: String,
    onDeleteMessage: (String) -> Unit,
    botUserId: String?,
    onEditMessage: (String, String) -> Unit
) {
    // Side and color depend on the sender. Own messages sit at the end in primary, the bot's at
    // the start in primaryContainer, and everyone else's at the start in secondaryContainer. isMe
    // is checked first, so own styling wins even if the current user is the bot id.
    val isMe = msg.senderId == currentUserId
    // This is false whenever no bot id is given.
    val isBotSender = botUserId != null && msg.senderId == botUserId
    var showMenu by remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }
    // The draft is keyed on the message text, so when an edited text arrives the dialog opens with
    // the current text rather than an older draft.
    val editText = remember(msg.message) { mutableStateOf(msg.message) }

    // The edit dialog appears only while showEditDialog is true. It edits the draft in editText
    // and closes on dismissal or through the close button.
    if (showEditDialog.value) {
        AlertDialog(
            onDismissRequest = HideEditDialogAction(showEditDialog),
            confirmButton = { EditIconButton(onEditMessage, msg, editText, showEditDialog)(currentComposer, 0) },
            dismissButton = { IconButton(onClick = HideEditDialogAction(showEditDialog)) { Icon(Icons.Default.Close, contentDescription = null) } },
            text = { OutlinedTextField(value = editText.value, onValueChange = { editText.value = it }, modifier = Modifier.fillMaxWidth()) }
        )
    }

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (isMe) Alignment.CenterEnd else Alignment.CenterStart) {
        // combinedClickable needs an onClick, and it is left empty, so a tap does nothing and only
        // a long press opens the menu.
        Surface(
            modifier = Modifier.widthIn(max = 300.dp).combinedClickable(onClick = {}, onLongClick = { showMenu = true }),
            shape = RoundedCornerShape(16.dp),
            color = when {
                isMe -> MaterialTheme.colorScheme.primary
                isBotSender -> MaterialTheme.colorScheme.primaryContainer
                else -> MaterialTheme.colorScheme.secondaryContainer
            }
        ) {
            ChatMessageBubble(msg, isMe, isBotSender)(currentComposer, 0)
        }
        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
            // The menu's first entry is the message time, formatted from the stored millisecond
            // timestamp with the default locale and time zone.
            ChatDateHeaderText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(msg.timestamp)))(currentComposer, 0)
            // Edit appears only for own messages whose text is not blank, and Delete for every own
            // message. Other people's messages show only the date. Both items close the menu
            // before acting.
            if (isMe && msg.message.isNotBlank()) {
                DropdownMenuItem(text = { Text("Edit") }, onClick = { showMenu = false; ShowEditDialogAction(showEditDialog)() })
            }
            if (isMe) {
                DropdownMenuItem(text = { Text("Delete") }, onClick = { showMenu = false; DeleteMessageAction(onDeleteMessage, msg)() })
            }
        }
    }
}

@Composable
fun AiThinkingIndicator() {
    Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        // A small spinner beside the text, shown while an AI reply is pending.
        Text(stringResource(R.string.ai_thinking), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun ConnectionItem(
    connection: ChatConnection,
    currentUserId: String?,
    unreadMap: Map<String, Long>,
    onSelect: (Profile) -> Unit
) {
    // The other party is whichever side of the connection is not the current user.
    val otherId = if (connection.requesterId == currentUserId) connection.recipientId else connection.requesterId
    val profile = rememberProfile(otherId)
    // A user missing from unreadMap counts as 0, and the badge appears only above 0.
    val unread = unreadMap[otherId] ?: 0L
    // The last message is fetched once per otherId and unread count, so a change in the unread
    // count triggers a new fetch. With no current user there is no last message, and the subtitle
    // is left out.
    val last = remember(otherId, unread) { currentUserId?.let { SupabaseConfig.chatRepository.getLastMessage(it, otherId) } }
    ListItem(
        modifier = Modifier.clickable { onSelect(profile) },
        leadingContent = { SocialAvatar(imageUrl = profile.avatarUrl, name = profile.displayName, userId = profile.id) },
        headlineContent = { Text(profile.displayName) },
        supportingContent = last?.let { { Text(it.message, maxLines = 1) } },
        trailingContent = {
            Column(horizontalAlignment = Alignment.End) {
                // Without a last message, the time is formatted from 0.
                Text(formatMessageTime(last?.timestamp ?: 0L), style = MaterialTheme.typography.bodySmall)
                if (unread > 0) Badge { Text(unread.toString()) }
            }
        }
    )
}

@Composable
fun ReceivedInvitesHeader() {
    Text(stringResource(R.string.chat_received), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
fun SentInvitesHeader() {
    Text(stringResource(R.string.chat_sent), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
fun InviteItem(invite: ChatConnection, viewModel: ChatViewModel) {
    // A received invite shows the person who sent it; SentInviteItem shows the recipient instead.
    val profile = rememberProfile(invite.requesterId)
    ListItem(
        leadingContent = { SocialAvatar(imageUrl = profile.avatarUrl, name = profile.displayName, userId = profile.id) },
        headlineContent = { Text(profile.displayName) },
        supportingContent = { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Accept and reject send the status strings "accepted" and "rejected" for this
            // connection id.
            Button(onClick = { viewModel.updateConnectionStatus(invite.id, "accepted") }) { Text(stringResource(R.string.chat_accept)) }
            OutlinedButton(onClick = { viewModel.updateConnectionStatus(invite.id, "rejected") }) { Text(stringResource(R.string.chat_reject)) }
        } }
    )
}

@Composable
fun SentInviteItem(sent: ChatConnection) {
    val profile = rememberProfile(sent.recipientId)
    ListItem(
        leadingContent = { SocialAvatar(imageUrl = profile.avatarUrl, name = profile.displayName, userId = profile.id) },
        headlineContent = { Text(profile.displayName) },
        trailingContent = { Text(stringResource(R.string.chat_pending)) }
    )
}

@Composable
fun UserItem(user: Profile, viewModel: ChatViewModel) {
    // invited switches to pending as soon as the button is clicked, before the outcome of
    // sendInvite is known. It is held only by remember keyed on user.id, so it resets when the row
    // leaves composition or shows another user.
    var invited by remember(user.id) { mutableStateOf(false) }
    // The email line appears only when the profile has an email.
    ListItem(
        leadingContent = { SocialAvatar(imageUrl = user.avatarUrl, name = user.displayName, userId = user.id) },
        headlineContent = { Text(user.displayName) },
        supportingContent = user.email?.let { { Text(it) } },
        trailingContent = {
            if (invited) Text(stringResource(R.string.chat_pending))
            else Button(onClick = { invited = true; viewModel.sendInvite(user.id) }) { Text(stringResource(R.string.chat_invite)) }
        }
    )
}
