package com.brinorel.lifecompanion.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.DiscussionComment
import com.brinorel.lifecompanion.data.models.DiscussionCommentReaction
import com.brinorel.lifecompanion.data.models.DiscussionReaction
import com.brinorel.lifecompanion.data.models.DiscussionTopic
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.db.SelectAllTopics
import com.brinorel.lifecompanion.db.SelectCommentById
import com.brinorel.lifecompanion.db.SelectCommentsForTopic
import com.brinorel.lifecompanion.db.SelectPendingSync
import com.brinorel.lifecompanion.db.SelectTopicById
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DiscussionRepository(
    private val database: LifeCompanionDatabase
) : BaseRepository<DiscussionTopic, SupabaseDiscussionTopic>("discussion_topics") {

    private val queries = database.discussionQueries
    private val profileQueries = database.appDatabaseQueries
    /**
     * ignoreUnknownKeys lets rows with extra fields decode. encodeDefaults writes default-valued
     * fields too, so reactionsJson round-trips completely.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // ── Mappers ──────────────────────────────────────────────────────────
    private fun toTopicModel(t: SelectAllTopics): DiscussionTopic = DiscussionTopic(
        id = t.id,
        userId = t.userId,
        title = t.title,
        content = t.content,
        imageUrl = t.imageUrl,
        localPath = t.localPath,
        isPublic = t.isPublic == 1L,
        createdAt = t.createdAt,
        updatedAt = t.updatedAt,
        profile = if (t.displayName != null) Profile(id = t.userId, fullName = t.displayName, avatarUrl = t.userAvatarUrl) else null,
        commentCount = t.commentCount,
        reactions = json.decodeFromString<List<DiscussionReaction>>(t.reactionsJson)
    )

    /**
     * SQLDelight generates a separate row type for each query. These mappers repeat the same field
     * mapping for each of those types.
     */
    private fun toTopicModel(t: SelectTopicById): DiscussionTopic = DiscussionTopic(
        id = t.id,
        userId = t.userId,
        title = t.title,
        content = t.content,
        imageUrl = t.imageUrl,
        localPath = t.localPath,
        isPublic = t.isPublic == 1L,
        createdAt = t.createdAt,
        updatedAt = t.updatedAt,
        profile = if (t.displayName != null) Profile(id = t.userId, fullName = t.displayName, avatarUrl = t.userAvatarUrl) else null,
        commentCount = t.commentCount,
        reactions = json.decodeFromString<List<DiscussionReaction>>(t.reactionsJson)
    )

    private fun toTopicModel(t: SelectPendingSync): DiscussionTopic = DiscussionTopic(
        id = t.id,
        userId = t.userId,
        title = t.title,
        content = t.content,
        imageUrl = t.imageUrl,
        localPath = t.localPath,
        isPublic = t.isPublic == 1L,
        createdAt = t.createdAt,
        updatedAt = t.updatedAt,
        profile = if (t.displayName != null) Profile(id = t.userId, fullName = t.displayName, avatarUrl = t.userAvatarUrl) else null,
        commentCount = t.commentCount,
        reactions = json.decodeFromString<List<DiscussionReaction>>(t.reactionsJson)
    )

    /**
     * decodeFromString throws on a malformed reactionsJson. One bad row therefore fails the
     * mapping of the whole list.
     */
    private fun toCommentModel(c: SelectCommentsForTopic): DiscussionComment = DiscussionComment(
        id = c.id,
        topicId = c.topicId,
        userId = c.userId,
        content = c.content,
        imageUrl = c.imageUrl,
        localPath = c.localPath,
        createdAt = c.createdAt,
        updatedAt = c.updatedAt,
        profile = if (c.displayName != null) Profile(id = c.userId, fullName = c.displayName, avatarUrl = c.userAvatarUrl) else null,
        reactions = json.decodeFromString<List<DiscussionCommentReaction>>(c.reactionsJson)
    )

    /**
     * This is the single-comment counterpart of the list mapper above and must be kept in step
     * with it.
     */
    private fun toCommentModel(c: SelectCommentById): DiscussionComment = DiscussionComment(
        id = c.id,
        topicId = c.topicId,
        userId = c.userId,
        content = c.content,
        imageUrl = c.imageUrl,
        localPath = c.localPath,
        createdAt = c.createdAt,
        updatedAt = c.updatedAt,
        profile = if (c.displayName != null) Profile(id = c.userId, fullName = c.displayName, avatarUrl = c.userAvatarUrl) else null,
        reactions = json.decodeFromString<List<DiscussionCommentReaction>>(c.reactionsJson)
    )

    // ── Abstract implementations ─────────────────────────────────────────

    override suspend fun localSelectAll(): List<DiscussionTopic> = queries.selectAllTopics().executeAsList().map(::toTopicModel)

    override suspend fun localSelectPending(): List<DiscussionTopic> = queries.selectPendingSync().executeAsList().map(::toTopicModel)

    override suspend fun localInsert(item: DiscussionTopic, syncStatus: String) {
        // Image URLs are stored in shrunk form. Remote rows are shrunk the same way in toModel, so
        // both sources keep the same format locally.
        val compressedImg = ServerConfig.shrinkStorageUrl(item.imageUrl)
        queries.insertTopic(
            id = item.id,
            userId = item.userId,
            title = item.title,
            content = item.content,
            imageUrl = compressedImg,
            localPath = item.localPath,
            isPublic = if (item.isPublic) 1L else 0L,
            createdAt = item.createdAt,
            updatedAt = item.updatedAt,
            displayName = item.profile?.displayName,
            userAvatarUrl = item.profile?.avatarUrl,
            commentCount = item.commentCount,
            syncStatus = syncStatus,
            reactionsJson = json.encodeToString(item.reactions),
            participantsJson = json.encodeToString(item.participants)
        )
    }

    override suspend fun localUpdateSyncStatus(id: String, syncStatus: String, updatedAt: Long) {
        queries.updateTopicSyncStatus(syncStatus, updatedAt, id)
    }

    override suspend fun localHardDelete(id: String) {
        queries.deleteTopic(id)
    }

    override suspend fun localMarkPendingDelete(id: String, updatedAt: Long) {
        // Removes the topic row outright
        queries.deleteTopic(id)
    }

    /**
     * This is a synchronous query on the calling thread; it returns null when no row matches.
     */
    override fun localFindById(id: String): DiscussionTopic? = queries.selectTopicById(id).executeAsOneOrNull()?.let(::toTopicModel)

    // Reads — non-suspend Flows
    fun getTopicsFlow(): Flow<List<DiscussionTopic>> = queries.selectAllTopics().asFlow().mapToList(Dispatchers.Default).map { list -> list.map { toTopicModel(it) } }

    fun getCommentsFlow(topicId: String): Flow<List<DiscussionComment>> = queries.selectCommentsForTopic(topicId).asFlow().mapToList(Dispatchers.Default).map { list -> list.map { toCommentModel(it) } }

    suspend fun syncCommentsForTopic(topicId: String) {
        withContext(Dispatchers.Default) {
            // When sync is off or no user is signed in, this returns without fetching anything and
            // leaves local data untouched.
            if (!SupabaseConfig.isSyncUserEnabled() || !SupabaseConfig.isAuthenticated()) return@withContext

            try {
                // Fetch all comments with profiles and reactions embedded
                val remoteComments = SupabaseConfig.client.postgrest
                    .from("discussion_comments")
                    .select(columns = Columns.raw("*, profiles:user_id(id, full_name, nickname, email, avatar_url), reactions:discussion_comment_reactions(id, comment_id, user_id, reaction_type, created_at)")) {
                        // The select aliases "profiles" and "reactions" must match the property
                        // names in SupabaseDiscussionComment. If they differ, decoding falls back
                        // to the null defaults instead of failing.
                        filter { eq("topic_id", topicId) }
                    }
                    .decodeList<SupabaseDiscussionComment>()

                // An exception from any insert rolls back every insert and the count update. It is
                // then caught below, so the local comments stay as they were before the sync.
                database.transaction {
                    remoteComments.forEach { remote ->
                        val m = remote.toModel()
                        // Remote rows carry no device file path, so localPath is always stored as
                        // null.
                        queries.insertComment(
                            id = m.id,
                            topicId = m.topicId,
                            userId = m.userId,
                            content = m.content,
                            imageUrl = m.imageUrl,
                            localPath = null,
                            createdAt = m.createdAt,
                            updatedAt = remote.updatedAt,
                            displayName = m.profile?.displayName,
                            userAvatarUrl = m.profile?.avatarUrl,
                            syncStatus = "SYNCED",
                            reactionsJson = json.encodeToString(m.reactions)
                        )
                    }

                    // Recount the comments stored locally for this topic
                    val countInDb = queries.countCommentsForTopic(topicId).executeAsOne()
                    // The count comes from the rows stored locally after the upsert, not from the
                    // server. It runs inside the same transaction, so observers see the comments
                    // and the count change together.
                    queries.updateCommentCount(countInDb, topicId)
                }
            } catch (e: Exception) {
                // Failures are only printed. The caller never sees an exception and cannot tell a
                // failed sync from a successful one.
                println("DEBUG_DISC: Remote comments sync failed: ${e.message}")
            }
        }
    }

    /**
     * This moves the blocking query off the caller's thread; localFindById runs on whatever thread
     * calls it.
     */
    override suspend fun findLocalById(id: String): DiscussionTopic? = withContext(Dispatchers.Default) { localFindById(id) }

    // Writes
    suspend fun createAndSave(item: DiscussionTopic) = withContext(Dispatchers.Default) {
        val isSyncEnabled = SupabaseConfig.isSyncUserEnabled() && SupabaseConfig.isAuthenticated()
        // The row is written locally before any network work, so it exists even if syncNow fails.
        // With sync off it is stored as SYNCED rather than PENDING_UPDATE.
        localInsert(item, if (isSyncEnabled) "PENDING_UPDATE" else "SYNCED")
        if (isSyncEnabled) SyncManager.syncNow()
    }

    override fun mapToSupabase(item: DiscussionTopic): SupabaseDiscussionTopic = SupabaseDiscussionTopic(
        id = item.id, userId = item.userId, title = item.title, content = item.content,
        imageUrl = item.imageUrl, isPublic = item.isPublic, participants = item.participants, createdAt = item.createdAt,
        updatedAt = kotlin.time.Instant.fromEpochMilliseconds(item.updatedAt).toString(),
        profiles = item.profile, reactions = item.reactions, comments = listOf(SupabaseCount(item.commentCount))
    )

    override fun mapToDomain(item: SupabaseDiscussionTopic): DiscussionTopic = item.toModel()
}

/**
 * embeddings is decoded but never carried into the domain model.
 */
@Serializable
class SupabaseDiscussionTopic(
    val id: String, @SerialName("user_id") val userId: String, val title: String, val content: String?,
    @SerialName("image_url") val imageUrl: String?, val embeddings: FloatArray? = null,
    @SerialName("is_public") val isPublic: Boolean, val participants: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null, @SerialName("updated_at") val updatedAt: String? = null,
    val profiles: Profile? = null, val reactions: List<DiscussionReaction>? = null, val comments: List<SupabaseCount> = emptyList()
) {
    // Maps a remote row back to the domain model
    fun toModel(): DiscussionTopic = DiscussionTopic(
        id = id,
        userId = userId,
        title = title,
        content = content,
        imageUrl = ServerConfig.shrinkStorageUrl(imageUrl),
        localPath = null,
        isPublic = isPublic,
        createdAt = createdAt ?: "",
        updatedAt = updatedAt?.let {
            // A missing or unparseable timestamp becomes 0L rather than failing the whole decode.
            try {
                kotlin.time.Instant.parse(it).toEpochMilliseconds()
            } catch (_: Exception) {
                0L
            }
        } ?: 0L,
        profile = profiles,
        reactions = reactions ?: emptyList(),
        commentCount = comments.firstOrNull()?.count ?: 0L,
        participants = participants
    )
}

/**
 * Holds one element of an embedded count, such as [{"count": 3}], which yields a count of 3.
 */
@Serializable
data class SupabaseCount(val count: Long)

@Serializable
data class SupabaseDiscussionComment(
    val id: String, @SerialName("topic_id") val topicId: String, @SerialName("user_id") val userId: String,
    val content: String?, @SerialName("image_url") val imageUrl: String?, @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null, val profiles: Profile? = null, val reactions: List<DiscussionCommentReaction>? = null
) {
    fun toModel(): DiscussionComment = DiscussionComment(
        id = id,
        topicId = topicId,
        userId = userId,
        content = content,
        imageUrl = ServerConfig.shrinkStorageUrl(imageUrl),
        localPath = null,
        createdAt = createdAt ?: "",
        updatedAt = updatedAt?.let {
            // A missing updated_at stays null here, whereas the topic mapper falls back to 0L.
            try {
                kotlin.time.Instant.parse(it).toEpochMilliseconds()
            } catch (_: Exception) {
                0L
            }
        },
        profile = profiles,
        reactions = reactions ?: emptyList()
    )
}

@Serializable
data class SupabaseDiscussionReaction(
    val id: String, @SerialName("topic_id") val topicId: String, @SerialName("user_id") val userId: String,
    @SerialName("reaction_type") val reactionType: String, @SerialName("created_at") val createdAt: String? = null
)
