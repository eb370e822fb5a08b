package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.DiscussionComment
import com.brinorel.lifecompanion.data.models.DiscussionCommentReaction
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.db.AppDatabaseQueries
import com.brinorel.lifecompanion.db.DiscussionQueries
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.db.SelectCommentById
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Repository for discussion topics and comments, kept locally and synced with Supabase.
 */
class DiscussionRepository(
    private val database: LifeCompanionDatabase,
    private val queries: DiscussionQueries,
    private val profileQueries: AppDatabaseQueries,
    private val json: Json
) : BaseRepository() {

    private fun SelectCommentById.toCommentModel(): DiscussionComment {
        // Without a joined profile, fall back to the author fields stored on the comment
        val finalProfile = if (profileAvatar == null && profileNickname == null && profileName == null) {
            authorName?.let { Profile(userId = userId, displayName = it, avatarUrl = authorAvatarUrl) }
        } else {
            Profile(
                userId = userId,
                displayName = profileName ?: authorName,
                avatarUrl = profileAvatar ?: authorAvatarUrl,
                nickname = profileNickname
            )
        }
        return DiscussionComment(
            id = id,
            topicId = topicId,
            userId = userId,
            content = content,
            imageUrl = imageUrl,
            localPath = localPath,
            createdAt = createdAt,
            updatedAt = updatedAt,
            profile = finalProfile,
            reactions = try {
                // A null reactions column decodes as an empty list, and malformed JSON also gives
                // an empty list, so one bad row never breaks the whole list.
                json.decodeFromString<List<DiscussionCommentReaction>>(reactionsJson ?: "[]")
            } catch (e: Exception) {
                emptyList()
            }
        )
    }

    suspend fun updateLocalAuthor(userId: String, newName: String, newAvatarUrl: String) {
        withContext(Dispatchers.Default) {
            // Topics and comments get the new author details together or not at all.
            database.transaction {
                queries.updateTopicAuthor(newName, newAvatarUrl, userId)
                queries.updateCommentAuthor(newName, newAvatarUrl, userId)
            }
        }
    }

    suspend fun getComments(topicId: String): List<DiscussionComment> = withContext(Dispatchers.Default) {
        queries.selectCommentsForTopic(topicId).executeAsList().map { 
            it.toCommentModel() 
        }
    }

    suspend fun addComment(topicId: String, content: String, imageUrl: String? = null, localPath: String? = null) {
        val currentUserId = SupabaseConfig.getCurrentUserId()
        // Ensure URL is stripped before saving
        val shrunkImagePath = ServerConfig.shrinkStorageUrl(imageUrl)
        
        val commentId = randomUUID()
        val canSyncWithSupabase = SupabaseConfig.isSyncUserEnabled && SupabaseConfig.isAuthenticated
        val profile = profileQueries.selectProfile(currentUserId).executeAsOneOrNull()
        // The author name falls back from nickname to full name to "You". The row is marked
        // PENDING_UPDATE only when sync can run, otherwise SYNCED, so offline comments are never
        // queued.
        queries.insertComment(
            commentId,
            topicId,
            currentUserId,
            content,
            shrunkImagePath,
            localPath,
            Instant.fromEpochMilliseconds(currentTimeMillis()).toString(),
            "",
            profile?.nickname ?: profile?.fullName ?: "You",
            profile?.avatarUrl,
            if (canSyncWithSupabase) "PENDING_UPDATE" else "SYNCED",
            "[]"
        )
        queries.incrementCommentCount(topicId)
        if (canSyncWithSupabase) {
            SyncManager.syncNow()
        }
    }

    suspend fun refreshTopicFromServer(topicId: String) {
        forceFetchTopicFromServer(topicId)
    }

    private suspend fun forceFetchTopicFromServer(topicId: String) {
        // Without sync enabled and an authenticated user, nothing is fetched and local data stays
        // as is.
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return
        try {
            val response = SupabaseConfig.client.postgrest.from("discussion_topics")
                .select(getSyncSelectQuery()) {
                    filter { eq("id", topicId) }
                }
            // Only the first matching row is used, and no match leaves the local topic untouched.
            val serverTopic = response.decodeList<SupabaseDiscussionTopic>().firstOrNull()
            if (serverTopic != null) {
                val domainTopic = serverTopic.toModel()
                val localTopic = queries.selectTopicById(topicId).executeAsOneOrNull()
                // The local file path is carried over from the existing row because the server
                // topic does not provide one.
                queries.insertTopic(
                    domainTopic.id,
                    domainTopic.userId,
                    domainTopic.title,
                    domainTopic.content,
                    ServerConfig.shrinkStorageUrl(domainTopic.imageUrl),
                    localTopic?.localPath,
                    if (domainTopic.isPublic) 1L else 0L,
                    domainTopic.createdAt,
                    currentTimeMillis() + 120000L,
                    domainTopic.profile?.displayName,
                    domainTopic.profile?.avatarUrl,
                    domainTopic.commentCount,
                    "SYNCED",
                    json.encodeToString(domainTopic.reactions),
                    json.encodeToString(domainTopic.participants)
                )
            }
        } catch (e: Exception) {
            // A failed fetch leaves the local copy unchanged
        }
    }

}
