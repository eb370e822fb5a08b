/*
 * Shows the chat tab: while the view model's state holds a selected user it shows one
 * conversation, and otherwise a three-tab switcher over accepted connections, pending invites and
 * user search. ChatScreen collects ChatViewModel.uiState and a shared unread map, and derives
 * values such as the connection with the selected user and the invite badge count. It hands plain
 * values and callback lambdas down to ChatArea and the list composables, so user actions flow back
 * up into the view model. InvitesList and FindUsersList instead receive the view model itself and
 * pass it further down. formatMessageTime turns a millisecond timestamp into a short label whose
 * pattern depends on how old it is.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.ChatViewModel
import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.ChatConnection
import com.brinorel.lifecompanion.data.models.ChatMessage
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.data.repository.formatTimestampYYMMDDHHmm
import com.brinorel.lifecompanion.utils.SupabaseConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ChatScreen(viewModel: ChatViewModel = viewModel()) {
    // Each new state emitted by the view model recomposes the whole screen, so every value below
    // is recomputed from the latest snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // The tab index lives in ChatScreen rather than in the tab row, so leaving a conversation
    // returns to the tab that was open before it.
    var selectedSubTab by remember { mutableIntStateOf(0) }
    // The order of this list fixes the indices used below: 0 is connections, 1 is invites (the
    // badged tab) and 2 is find.
    val subTabs = listOf(stringResource(R.string.chat_tab_connections), stringResource(R.string.chat_tab_invites), stringResource(R.string.chat_tab_find))
    // The unread map comes from a shared flow outside the view model and is passed unchanged to
    // each connection row.
    val chatUnreadMap by SupabaseConfig.chatUnreadMap.collectAsState()

    // Picked image bytes are uploaded under a generated name made of "chat_img_", the formatted
    // current time and ".jpg".
    val imagePicker = rememberImagePicker { bytes ->
        val timestamp = formatTimestampYYMMDDHHmm(currentTimeMillis())
        viewModel.sendImage("chat_img_$timestamp.jpg", bytes)
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A selected user replaces the tab row and lists entirely with the conversation view.
        if (uiState.selectedUser != null) {
            val selectedUser = uiState.selectedUser!!
            // The connection may have been created by either side, so both requester/recipient
            // orders are checked against the current user.
            val connection = uiState.connections.find {
                (it.requesterId == uiState.currentUser?.id && it.recipientId == selectedUser.id) ||
                        (it.recipientId == uiState.currentUser?.id && it.requesterId == selectedUser.id)
            }

            // isUploading is fed from isFetchingMessages, so the dimming overlay covers the
            // conversation while messages load. onBlock is null when no matching connection
            // exists, which hides the block action and its dialog. Blocking sets the connection
            // status to "blocked" and then clears the selection to leave the chat.
            ChatArea(
                selectedUser = selectedUser,
                messages = uiState.messages,
                currentUserId = uiState.currentUser?.id ?: "",
                isUploading = uiState.isFetchingMessages,
                isThinking = uiState.isAiThinking,
                botUserId = uiState.botUserId,
                onBack = { viewModel.selectUser(null) },
                onSend = { text, imageUrl -> viewModel.sendMessage(text, imageUrl) },
                onAttachClick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onEditMessage = { msgId, newContent -> viewModel.editMessage(msgId, newContent) },
                onDeleteMessage = { msgId -> viewModel.deleteMessage(msgId) },
                onBlock = connection?.let { c -> { viewModel.updateConnectionStatus(c.id, "blocked"); viewModel.selectUser(null) } }
            )
        } else {
            TabRow(selectedTabIndex = selectedSubTab) {
                subTabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedSubTab == index,
                        onClick = { selectedSubTab = index },
                        text = {
                            if (index == 1) {
                                // The badge counts the same set that InvitesList shows under
                                // received invites: pending connections where the current user is
                                // the recipient. For example, two such invites display "2", and a
                                // count of zero shows no badge.
                                val inviteCount = uiState.connections.count { it.status == "pending" && it.recipientId == uiState.currentUser?.id }
                                BadgedBox(badge = { if (inviteCount > 0) Badge { Text(inviteCount.toString()) } }) { Text(title) }
                            } else Text(title)
                        }
                    )
                }
            }
            // Any index other than 0 to 2 renders nothing below the tabs, but only those three
            // tabs exist to set it.
            when (selectedSubTab) {
                0 -> ConnectionsList(
                    connections = uiState.connections,
                    currentUserId = uiState.currentUser?.id,
                    unreadMap = chatUnreadMap,
                    botUserId = uiState.botUserId,
                    aiEnabled = uiState.aiEnabled,
                    onSelect = { viewModel.selectUser(it) }
                )
                1 -> InvitesList(uiState.connections, uiState.currentUser?.id, viewModel)
                2 -> FindUsersList(uiState.searchTerm, uiState.availableUsers, viewModel)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatArea(
    selectedUser: Profile,
    messages: List<ChatMessage>,
    currentUserId: String,
    isUploading: Boolean,
    isThinking: Boolean = false,
    botUserId: String? = null,
    onBack: () -> Unit,
    onSend: (String, String?) -> Unit,
    onAttachClick: () -> Unit,
    onEditMessage: (String, String) -> Unit = { _, _ -> },
    onDeleteMessage: (String) -> Unit = {},
    onBlock: (() -> Unit)? = null
) {
    // The draft text lives only while ChatArea stays in composition, so going back discards an
    // unsent message.
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    var showBlockConfirm by remember { mutableStateOf(false) }
    // When botUserId is null, no conversation is treated as the bot.
    val isBot = botUserId != null && selectedUser.id == botUserId

    // Keep the newest message, or the thinking indicator after it, in view
    LaunchedEffect(messages.size, selectedUser.id, isThinking) {
        // The thinking indicator is the item right after the last message, at index messages.size.
        // With 5 messages the scroll goes to index 5 while thinking and to index 4 otherwise. The
        // guard skips the scroll when there is nothing to show, which would otherwise ask for
        // index -1.
        if (messages.isNotEmpty() || isThinking) {
            listState.animateScrollToItem(if (isThinking) messages.size else messages.size - 1)
        }
    }

    // The dialog needs both the flag and a block callback, so it can never confirm an action that
    // does not exist.
    if (showBlockConfirm && onBlock != null) {
        // The dialog is closed before onBlock runs, and onBlock also deselects the user, so
        // ChatArea leaves the screen right after confirming.
        AlertDialog(
            onDismissRequest = { showBlockConfirm = false },
            confirmButton = {
                Button(
                    onClick = { showBlockConfirm = false; onBlock() },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Block") }
            },
            dismissButton = {
                TextButton(onClick = { showBlockConfirm = false }) { Text("Cancel") }
            },
            title = { Text("Block user") },
            text = { Text("Are you sure you want to block this user?") }
        )
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Marking the bottom system-bar inset as consumed stops the Scaffold and the imePadding on
        // the bottom bar from adding the navigation bar height a second time.
        Scaffold(
            modifier = Modifier.consumeWindowInsets(WindowInsets.systemBars.only(WindowInsetsSides.Bottom)),
            topBar = {
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The avatar gets the isBot flag so the bot conversation can be drawn
                            // differently from a person's.
                            SocialAvatar(imageUrl = selectedUser.avatarUrl, name = selectedUser.displayName, userId = selectedUser.id, size = 32.dp, isBot = isBot)
                            Spacer(modifier = Modifier.width(12.dp))
                            // The bot's own display name is replaced by the localized assistant
                            // label.
                            Text(if (isBot) stringResource(R.string.ai_assistant) else selectedUser.displayName)
                        }
                    },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
                    actions = {
                        if (onBlock != null && !isBot) {
                            // Blocking is offered only for human chats that have a known
                            // connection.
                            IconButton(onClick = { showBlockConfirm = true }) {
                                Icon(Icons.Default.Block, contentDescription = "Block", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                )
            },
            bottomBar = {
                Surface(modifier = Modifier.imePadding(), tonalElevation = 3.dp, shadowElevation = 8.dp) {
                    // Bottom alignment keeps the icons level with the last line as the field grows
                    // to at most 4 lines.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        IconButton(onClick = onAttachClick) { Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Attach") }
                        // Sends a GIF link pointing into the user's folder of the chat image bucket
                        IconButton(onClick = {
                            val timestamp = formatTimestampYYMMDDHHmm(currentTimeMillis())
                            val demoGifUrl = "${ServerConfig.SUPABASE_URL}/storage/v1/object/public/chat-images/${currentUserId}/gif_$timestamp.gif"
                            onSend("", demoGifUrl)
                        }) { Icon(Icons.Default.Gif, contentDescription = "GIF") }
                        // Weight 1 gives the field all width left over by the icon buttons, and
                        // the transparent colors let the Surface show through.
                        TextField(
                            value = text,
                            onValueChange = { text = it },
                            modifier = Modifier.weight(1f),
                            textStyle = LocalTextStyle.current.copy(fontSize = 16.sp),
                            placeholder = { Text("Message") },
                            maxLines = 4,
                            colors = androidx.compose.material3.TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent
                            )
                        )
                        // Blank or whitespace-only text cannot be sent, both through enabled and
                        // the check inside onClick. Non-blank text is sent as typed with no image
                        // URL, and the draft is then cleared.
                        IconButton(
                            onClick = { if (text.isNotBlank()) { onSend(text, null); text = "" } },
                            modifier = Modifier.padding(bottom = 4.dp),
                            enabled = text.isNotBlank()
                        ) { Icon(Icons.AutoMirrored.Filled.Send, null, tint = if (text.isNotBlank()) MaterialTheme.colorScheme.primary else Color.Gray) }
                    }
                }
            }
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Messages are keyed by id so rows keep their state when new messages arrive.
                // LazyColumn requires these keys to be unique.
                items(messages, key = { it.id }) { msg ->
                    ChatMessageItem(
                        msg = msg,
                        currentUserId = currentUserId,
                        onDeleteMessage = onDeleteMessage,
                        botUserId = botUserId,
                        onEditMessage = onEditMessage
                    )
                }
                // The indicator is appended after all messages, matching the index that the scroll
                // effect above targets.
                if (isThinking) {
                    item {
                        AiThinkingIndicator()
                    }
                }
            }
        }

        // Being drawn after the Scaffold inside the Box puts the overlay on top, where a 10% black
        // layer and a spinner cover the whole conversation.
        if (isUploading) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}

@Composable
fun ConnectionsList(
    connections: List<ChatConnection>,
    currentUserId: String?,
    unreadMap: Map<String, Long>,
    botUserId: String? = null,
    aiEnabled: Boolean = false,
    onSelect: (Profile) -> Unit
) {
    // Only accepted connections are listed. When AI is disabled and a bot id is known, the
    // connection whose other party is the bot is also hidden. The other party is the recipient if
    // the current user made the request, and the requester otherwise.
    val accepted = connections.filter { c ->
        if (c.status != "accepted") return@filter false
        if (!aiEnabled && botUserId != null) {
            val otherId = if (c.requesterId == currentUserId) c.recipientId else c.requesterId
            otherId != botUserId
        } else true
    }
    // An empty filtered list shows a centered placeholder message instead of an empty list.
    if (accepted.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.chat_no_connections))
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows have no explicit key, so they are identified by position.
            items(accepted) { connection ->
                ConnectionItem(connection, currentUserId, unreadMap, onSelect)
            }
        }
    }
}

@Composable
fun InvitesList(
    connections: List<ChatConnection>,
    currentUserId: String?,
    viewModel: ChatViewModel
) {
    // Pending connections are split by direction. A pending row where the current user is neither
    // side appears in neither section.
    val pendingReceived = connections.filter { it.status == "pending" && it.recipientId == currentUserId }
    val pendingSent = connections.filter { it.status == "pending" && it.requesterId == currentUserId }

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        // Each section and its header appear only when it has entries, so with no invites at all
        // the list is blank.
        if (pendingReceived.isNotEmpty()) {
            item { ReceivedInvitesHeader() }
            items(pendingReceived) { invite ->
                InviteItem(invite, viewModel)
            }
        }
        if (pendingSent.isNotEmpty()) {
            item { SentInvitesHeader() }
            items(pendingSent) { sent ->
                SentInviteItem(sent)
            }
        }
    }
}

@Composable
fun FindUsersList(
    searchTerm: String,
    availableUsers: List<Profile>,
    viewModel: ChatViewModel
) {
    // The bot id is read straight from the view model's state instead of being passed in, which
    // subscribes this composable to every state change.
    val botUserId = viewModel.uiState.collectAsState().value.botUserId
    // The bot is never offered in search results, and the filter reruns only when the user list or
    // bot id changes.
    val filteredUsers = remember(availableUsers, botUserId) {
        availableUsers.filter { it.id != botUserId }
    }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The field is controlled by searchTerm from the state, so typed text appears only after
        // searchUsers updates that state.
        OutlinedTextField(
            value = searchTerm,
            onValueChange = { viewModel.searchUsers(it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search users") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Weight 1 lets the results fill the height left below the search field and spacer.
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(filteredUsers) { user ->
                UserItem(user, viewModel)
            }
        }
    }
}

/**
 * A zero timestamp yields an empty label. Otherwise the age picks the pattern: under 24 hours
 * shows the time, under 7 days the weekday, and older the month and day. For example, 3 hours ago
 * gives a diff of 10,800,000 ms, which is below 86,400,000, so "HH:mm" is used. 3 days ago gives
 * 259,200,000 ms, which is below 604,800,000, so "EEE" is used. A future timestamp has a negative
 * diff and also gets "HH:mm".
 */
internal fun formatMessageTime(timestampMs: Long): String {
    if (timestampMs == 0L) return ""
    val diff = System.currentTimeMillis() - timestampMs
    val sdf = when {
        // A new formatter is built on each call using the device's default locale, so the weekday
        // and month names are localized.
        diff < 24 * 60 * 60 * 1000L -> SimpleDateFormat("HH:mm", Locale.getDefault())
        diff < 7 * 24 * 60 * 60 * 1000L -> SimpleDateFormat("EEE", Locale.getDefault())
        else -> SimpleDateFormat("MMM d", Locale.getDefault())
    }
    return sdf.format(Date(timestampMs))
}
