package com.brinorel.lifecompanion.android.ui

import androidx.activity.compose.BackHandler
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.DiscussionUiState
import com.brinorel.lifecompanion.android.viewmodel.DiscussionViewModel
import com.brinorel.lifecompanion.data.models.DiscussionTopic
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.data.repository.formatTimestampYYMMDDHHmm
import com.brinorel.lifecompanion.utils.SupabaseConfig

private val reactionTypes = listOf("👍", "❤️", "😂")

/** The discussions page: the topic list, or the selected topic with its comments. */
@Composable
fun DiscussionsScreen(viewModel: DiscussionViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    var showCreate by remember { mutableStateOf(false) }
    val topic = uiState.selectedTopic

    Scaffold(
        floatingActionButton = {
            if (topic == null) {
                ExtendedFloatingActionButton(onClick = { showCreate = true }, icon = { Icon(Icons.Default.Add, null) },
                    text = { Text(stringResource(R.string.discussion_new_topic)) })
            }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (uiState.isLoading || uiState.isSyncing) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (topic == null) {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(uiState.topics, key = { it.id }) { t ->
                        Card(Modifier.fillMaxWidth().padding(8.dp).clickable { viewModel.selectTopic(t) }) {
                            Column(Modifier.padding(12.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    if (!t.isPublic) Icon(Icons.Default.Lock, null)
                                    Text(t.title, style = MaterialTheme.typography.titleMedium)
                                }
                                Text(authorLine(t.profile), style = MaterialTheme.typography.bodySmall)
                                Text("${stringResource(R.string.discussion_comments)}: ${t.commentCount}", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            } else {
                BackHandler { viewModel.selectTopic(null) }
                TopicDetail(topic, uiState, viewModel)
            }
        }
    }

    if (showCreate) CreateTopicDialog(uiState, onDismiss = { showCreate = false }) { title, content, isPublic, bytes, members ->
        viewModel.createTopic(title, content, isPublic, bytes, bytes?.let { imageFileName() }, members)
        showCreate = false
    }
    uiState.errorMessage?.let { message ->
        AlertDialog(onDismissRequest = { viewModel.clearError() }, text = { Text(message) },
            confirmButton = { TextButton(onClick = { viewModel.clearError() }) { Text(stringResource(R.string.ok)) } })
    }
}

private fun imageFileName() = "discussion_img_${formatTimestampYYMMDDHHmm(currentTimeMillis())}.jpg"

@Composable
private fun authorLine(profile: Profile?) =
    stringResource(R.string.discussion_by, profile?.displayName ?: stringResource(R.string.discussion_anonymous))

/** The other side of each accepted connection, named from the local profile when there is one. */
private fun connectionProfiles(uiState: DiscussionUiState): List<Profile> = uiState.connections.map { c ->
    val otherId = if (c.requesterId == uiState.currentUserId) c.recipientId else c.requesterId
    SupabaseConfig.profileRepository.getProfileLocally(otherId) ?: Profile(otherId)
}

@Composable
private fun TopicDetail(topic: DiscussionTopic, uiState: DiscussionUiState, viewModel: DiscussionViewModel) {
    var comment by remember { mutableStateOf("") }
    var commentImage by remember { mutableStateOf<ByteArray?>(null) }
    var showAddMember by remember { mutableStateOf(false) }
    val picker = rememberImagePicker { commentImage = it }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.selectTopic(null) }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
            }
            Text(topic.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            if (!topic.isPublic) {
                ParticipantsMenu(
                    participants = uiState.participantProfiles,
                    commenters = uiState.comments.map { it.userId }.toSet(),
                    isOwner = topic.userId == uiState.currentUserId,
                    onIconClick = { viewModel.loadParticipantProfiles(topic.id, topic.participants) },
                    onRemove = { viewModel.removeParticipant(topic.id, it) },
                    onAddClick = { showAddMember = true },
                    displayCount = topic.participants.size
                )
                Spacer(Modifier.width(12.dp))
            }
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            item {
                Text(authorLine(topic.profile), style = MaterialTheme.typography.bodySmall)
                Text(topic.content, modifier = Modifier.padding(vertical = 8.dp))
                SocialAsyncImage(imageUrl = topic.imageUrl, localPath = topic.localPath, bucket = "discussion-images",
                    userId = topic.userId, contentDescription = stringResource(R.string.discussion_view_attached_image))
                Reactions(topic.reactions.map { it.userId to it.reactionType }, uiState.currentUserId) {
                    viewModel.toggleTopicReaction(topic.id, it)
                }
                HorizontalDivider()
                Text(stringResource(R.string.discussion_comments), fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp))
            }
            items(uiState.comments, key = { it.id }) { c ->
                Row(Modifier.padding(vertical = 6.dp)) {
                    SocialAvatar(imageUrl = c.profile?.avatarUrl ?: c.authorAvatarUrl, name = c.profile?.displayName ?: "",
                        userId = c.userId, size = 32.dp, isBot = c.userId == uiState.aiBotUserId)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(c.profile?.displayName ?: stringResource(R.string.discussion_anonymous), style = MaterialTheme.typography.labelMedium)
                        Text(c.content)
                        SocialAsyncImage(imageUrl = c.imageUrl, localPath = c.localPath, bucket = "discussion-images",
                            userId = c.userId, contentDescription = stringResource(R.string.discussion_view_image), maxWidth = 200.dp)
                        Reactions(c.reactions.map { it.userId to it.reactionType }, uiState.currentUserId) {
                            viewModel.toggleCommentReaction(c.id, it, topic.id)
                        }
                    }
                }
            }
        }
        if (commentImage != null) Text(stringResource(R.string.discussion_image_attached), modifier = Modifier.padding(horizontal = 12.dp))
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                Icon(Icons.Default.AddPhotoAlternate, stringResource(R.string.discussion_add_image))
            }
            OutlinedTextField(comment, { comment = it }, Modifier.weight(1f), placeholder = { Text(stringResource(R.string.discussion_write_comment)) })
            TextButton(enabled = comment.isNotBlank() || commentImage != null, onClick = {
                viewModel.postComment(topic.id, comment, commentImage, commentImage?.let { imageFileName() })
                comment = ""
                commentImage = null
            }) { Text(stringResource(R.string.discussion_send)) }
        }
    }

    if (showAddMember) {
        var query by remember { mutableStateOf("") }
        val candidates = (connectionProfiles(uiState) + uiState.searchResults).distinctBy { it.id }.filter { it.id !in topic.participants }
        AlertDialog(
            onDismissRequest = { showAddMember = false },
            title = { Text(stringResource(R.string.discussion_add_new_member_title)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(query, { query = it }, Modifier.weight(1f), singleLine = true,
                            placeholder = { Text(stringResource(R.string.discussion_search_email_placeholder)) })
                        TextButton(onClick = { viewModel.searchUsers(query) }) { Text(stringResource(R.string.discussion_find)) }
                    }
                    Text(stringResource(R.string.discussion_connections), fontWeight = FontWeight.Bold)
                    candidates.forEach { p ->
                        TextButton(onClick = { viewModel.addParticipant(topic.id, p.id); showAddMember = false }) {
                            Text("${stringResource(R.string.discussion_add_member)}: ${p.displayName}")
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showAddMember = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/** One chip per reaction type with its count; the user's own reaction is selected, and a tap toggles or changes it. */
@Composable
private fun Reactions(reactions: List<Pair<String, String>>, currentUserId: String, onReact: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        reactionTypes.forEach { type ->
            val count = reactions.count { it.second == type }
            FilterChip(selected = reactions.any { it.first == currentUserId && it.second == type }, onClick = { onReact(type) },
                label = { Text(if (count > 0) "$type $count" else type) })
        }
    }
}

@Composable
private fun CreateTopicDialog(
    uiState: DiscussionUiState,
    onDismiss: () -> Unit,
    onCreate: (String, String, Boolean, ByteArray?, List<String>) -> Unit
) {
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var isPublic by remember { mutableStateOf(false) }
    var image by remember { mutableStateOf<ByteArray?>(null) }
    val members = remember { mutableStateListOf<String>() }
    val picker = rememberImagePicker { image = it }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.discussion_create_topic)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.discussion_title_label)) })
                OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth().heightIn(min = 100.dp),
                    label = { Text(stringResource(R.string.discussion_content_label)) })
                TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                    Text(stringResource(if (image != null) R.string.discussion_image_attached else R.string.discussion_add_image))
                }
                if (uiState.isAdmin) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.discussion_make_public), Modifier.weight(1f))
                        Switch(isPublic, { isPublic = it })
                    }
                }
                if (!isPublic) {
                    Text(stringResource(R.string.discussion_private_notice), style = MaterialTheme.typography.bodySmall)
                    Text(stringResource(R.string.discussion_add_members), fontWeight = FontWeight.Bold)
                    connectionProfiles(uiState).forEach { p ->
                        Row(Modifier.fillMaxWidth().clickable { if (!members.remove(p.id)) members.add(p.id) }, verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(p.id in members, { if (it) members.add(p.id) else members.remove(p.id) })
                            Text(p.displayName)
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(enabled = title.isNotBlank(), onClick = { onCreate(title, content, isPublic, image, members.toList()) }) {
                Text(stringResource(R.string.discussion_create_btn))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}
