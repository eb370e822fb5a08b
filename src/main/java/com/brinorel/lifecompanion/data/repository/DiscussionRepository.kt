/*
 * Keeps discussion topics and their comments in a local SQLDelight database and mirrors them with
 * Supabase tables and a storage bucket. Topic rows follow the BaseRepository hooks: local inserts
 * and status updates, an upsert of a trimmed request, a visibility filter for incremental pulls,
 * and mappers between the domain and wire models. Comments are pulled one topic at a time by
 * syncCommentsForTopic, and addComment writes them locally. Reactions are toggled on the local row
 * first and then on the server, after which a server re-fetch rewrites the local row. Writes are
 * marked "PENDING_UPDATE" and followed by SyncManager.syncNow only when sync is enabled and the
 * user is authenticated.
 */
package com.brinorel.lifecompanion.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.CommentReactionInsertRequest
import com.brinorel.lifecompanion.data.models.DiscussionComment
import com.brinorel.lifecompanion.data.models.DiscussionCommentReaction
import com.brinorel.lifecompanion.data.models.DiscussionReaction
import com.brinorel.lifecompanion.data.models.DiscussionTopic
import com.brinorel.lifecompanion.data.models.DiscussionUpsertRequest
import com.brinorel.lifecompanion.data.models.ParticipantUpdateRequest
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.data.models.ReactionUpdateRequest
import com.brinorel.lifecompanion.data.models.TopicReactionInsertRequest
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.db.SelectAllTopics
import com.brinorel.lifecompanion.db.SelectCommentById
import com.brinorel.lifecompanion.db.SelectCommentsForTopic
import com.brinorel.lifecompanion.db.SelectPendingSync
import com.brinorel.lifecompanion.db.SelectTopicById
import com.brinorel.lifecompanion.utils.LocalImageManager
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import io.github.jan.supabase.postgrest.result.PostgrestResult
import io.github.jan.supabase.storage.storage
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Repository for discussion topics and comments, kept locally and synced with Supabase.
 */
class DiscussionRepository(
    private val database: LifeCompanionDatabase
) : BaseRepository<DiscussionTopic, SupabaseDiscussionTopic>("discussion_topics") {

    /**
     * Generated discussion queries that read and write the topic and comment tables used
     * throughout this class.
     */
    private val queries = database.discussionQueries
    /**
     * Profile queries on the same database; addComment reads the current user's profile from them
     * to fill the stored author name and avatar.
     */
    internal val profileQueries = database.appDatabaseQueries
    /**
     * ignoreUnknownKeys lets stored reaction and participant JSON decode even when it holds fields
     * the models lack. encodeDefaults writes default-valued fields too, so a stored list decodes
     * back to the same values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // ── Mappers ──────────────────────────────────────────────────────────
    // Without any joined profile column, fall back to the stored author fields
    internal fun SelectAllTopics.toTopicModel() = DiscussionTopic(
        id = id,
        userId = userId,
        title = title,
        content = content,
        imageUrl = imageUrl,
        localPath = localPath,
        isPublic = isPublic == 1L,
        participants = try {
            // A null column is read as "[]", which gives an empty list. Malformed JSON is also
            // turned into an empty list by the catch, so a bad row still maps instead of failing
            // the whole query.
            json.decodeFromString<List<String>>(this.participantsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        createdAt = createdAt,
        updatedAt = updatedAt,
        profile = if (profileAvatar != null || profileNickname != null || profileName != null) {
            // Fields from the joined profile take priority, and the author fields stored on the
            // row fill any gaps. For example, with profileName null, authorName set and
            // profileAvatar set, the result uses authorName as the name and profileAvatar as the
            // avatar.
            Profile(userId, profileName ?: authorName, avatarUrl = profileAvatar ?: authorAvatarUrl, nickname = profileNickname)
        } else {
            // With no joined profile column and no stored authorName, the topic has no profile at
            // all.
            authorName?.let { Profile(userId, it, avatarUrl = authorAvatarUrl) }
        },
        reactions = try {
            // Reactions get the same null and malformed-JSON handling as participants.
            json.decodeFromString<List<DiscussionReaction>>(this.reactionsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        commentCount = this.commentCount,
        syncStatus = syncStatus
    )

    /**
     * Same mapping as for SelectAllTopics, written out again because each generated row type is a
     * separate class. Any change to the mapping must be made in all three topic mappers.
     */
    private fun SelectTopicById.toTopicModel() = DiscussionTopic(
        id = id,
        userId = userId,
        title = title,
        content = content,
        imageUrl = imageUrl,
        localPath = localPath,
        isPublic = isPublic == 1L,
        participants = try {
            json.decodeFromString<List<String>>(this.participantsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        createdAt = createdAt,
        updatedAt = updatedAt,
        profile = if (profileAvatar != null || profileNickname != null || profileName != null) {
            Profile(userId, profileName ?: authorName, avatarUrl = profileAvatar ?: authorAvatarUrl, nickname = profileNickname)
        } else {
            authorName?.let { Profile(userId, it, avatarUrl = authorAvatarUrl) }
        },
        reactions = try {
            json.decodeFromString<List<DiscussionReaction>>(this.reactionsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        commentCount = this.commentCount,
        syncStatus = syncStatus
    )

    /**
     * Third copy of the topic mapping, used for rows returned by the pending-sync query.
     */
    private fun SelectPendingSync.toTopicModel() = DiscussionTopic(
        id = id,
        userId = userId,
        title = title,
        content = content,
        imageUrl = imageUrl,
        localPath = localPath,
        isPublic = isPublic == 1L,
        participants = try {
            json.decodeFromString<List<String>>(this.participantsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        createdAt = createdAt,
        updatedAt = updatedAt,
        profile = if (profileAvatar != null || profileNickname != null || profileName != null) {
            Profile(userId, profileName ?: authorName, avatarUrl = profileAvatar ?: authorAvatarUrl, nickname = profileNickname)
        } else {
            authorName?.let { Profile(userId, it, avatarUrl = authorAvatarUrl) }
        },
        reactions = try {
            json.decodeFromString<List<DiscussionReaction>>(this.reactionsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        commentCount = this.commentCount,
        syncStatus = syncStatus
    )

    /**
     * Comment rows use the same profile precedence as topics. updatedAt is kept as text in
     * updatedAtStr, not converted to epoch millis.
     */
    internal fun SelectCommentsForTopic.toCommentModel() = DiscussionComment(
        id = id,
        topicId = topicId,
        userId = userId,
        content = content,
        imageUrl = imageUrl,
        localPath = localPath,
        createdAt = createdAt,
        updatedAtStr = updatedAt,
        profile = if (profileAvatar != null || profileNickname != null || profileName != null) {
            Profile(userId, profileName ?: authorName, avatarUrl = profileAvatar ?: authorAvatarUrl, nickname = profileNickname)
        } else {
            authorName?.let { Profile(userId, it, avatarUrl = authorAvatarUrl) }
        },
        reactions = try {
            json.decodeFromString<List<DiscussionCommentReaction>>(this.reactionsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        }
    )

    /**
     * Same precedence as the other mappers, written as the inverse check: no joined field at all
     * means the stored author fields are used.
     */
    private fun SelectCommentById.toCommentModel(): DiscussionComment {
        // Without a joined profile, fall back to the author fields stored on the comment
        val finalProfile = if (profileAvatar == null && profileNickname == null && profileName == null) {
            authorName?.let { Profile(id = userId, fullName = it, avatarUrl = authorAvatarUrl) }
        } else {
            Profile(
                id = userId,
                fullName = profileName ?: authorName,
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
            updatedAtStr = updatedAt,
            profile = finalProfile,
            reactions = try {
                json.decodeFromString<List<DiscussionCommentReaction>>(reactionsJson ?: "[]")
            } catch (e: Exception) {
                emptyList()
            }
        )
    }

    // ── Abstract implementations ─────────────────────────────────────────

    override suspend fun localSelectAll(): List<DiscussionTopic> = queries.selectAllTopics().executeAsList().map { it.toTopicModel() }

    /**
     * Rows returned by the pending-sync query, mapped like every other topic row.
     */
    override suspend fun localSelectPending(): List<DiscussionTopic> = queries.selectPendingSync().executeAsList().map { it.toTopicModel() }

    /**
     * Writes a domain topic into the local table. The profile's displayName is saved as
     * authorName, so the fallback in the mappers still works when no profile is joined.
     */
    override suspend fun localInsert(item: DiscussionTopic, syncStatus: String) {
        // Stores the shortened storage form of the image URL. ServerConfig.expandStorageUrl turns
        // it back into a full URL for display.
        val shrunkImageUrl = ServerConfig.shrinkStorageUrl(item.imageUrl)
        // The reaction and refresh paths below also call insertTopic with an id that already
        // exists, to rewrite that row.
        queries.insertTopic(
            id = item.id,
            userId = item.userId,
            title = item.title,
            content = item.content,
            imageUrl = shrunkImageUrl,
            localPath = item.localPath,
            isPublic = if (item.isPublic) 1L else 0L,
            createdAt = item.createdAt,
            updatedAt = item.updatedAt,
            authorName = item.profile?.displayName,
            authorAvatarUrl = item.profile?.avatarUrl,
            commentCount = item.commentCount,
            syncStatus = syncStatus,
            reactionsJson = json.encodeToString(item.reactions),
            participantsJson = json.encodeToString(item.participants)
        )
    }

    /**
     * Arguments are passed in the query's parameter order: status, then timestamp, then id.
     */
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
     * Not a suspend function, so it runs on the caller's thread. findLocalById wraps it on
     * Dispatchers.Default.
     */
    override fun localFindById(id: String): DiscussionTopic? = queries.selectTopicById(id).executeAsOneOrNull()?.toTopicModel()

    /**
     * Only the seven columns in DiscussionUpsertRequest are sent. Embedded profiles, reactions,
     * the comment count and timestamps on the wire model are never written to the server.
     */
    override suspend fun supabaseUpsert(item: SupabaseDiscussionTopic): PostgrestResult {
        val filtered = DiscussionUpsertRequest(
            item.id,
            item.userId,
            item.title,
            item.content,
            item.imageUrl,
            item.isPublic,
            item.participants
        )
        // select() asks PostgREST to return the written row, which decodeList and decodeSingle
        // then read.
        return postgrest.upsert(listOf(filtered)) {
            select()
        }
    }

    /**
     * The decoded rows keep the embedded profile, reactions and count when the response contains
     * them.
     */
    override fun decodeList(result: PostgrestResult): List<SupabaseDiscussionTopic> = result.decodeList<SupabaseDiscussionTopic>()

    /**
     * Throws NoSuchElementException if the result holds no rows.
     */
    override fun decodeSingle(result: PostgrestResult): SupabaseDiscussionTopic = result.decodeList<SupabaseDiscussionTopic>().first()

    /**
     * The same column list is used by forceFetchTopicFromServer, so a single fetch and a sync pass
     * decode to the same shape.
     */
    override fun getSyncSelectQuery(): Columns {
        // profiles:user_id embeds the author profile through user_id, and
        // comments:discussion_comments(count) returns a count rather than the comments themselves.
        return Columns.raw(
            "*, " +
                "profiles:user_id(id, full_name, nickname, email, avatar_url), " +
                "reactions:discussion_topic_reactions(id, topic_id, user_id, reaction_type, created_at), " +
                "comments:discussion_comments(count)"
        )
    }

    /**
     * The or group widens the pull to three kinds of visible topic. The time filter is then
     * applied to all of them together.
     */
    override fun applySyncFilter(builder: PostgrestFilterBuilder, userId: String, lastSyncTime: Long) {
        // Special case for discussions:
        // Sync is_public=true OR user_id=me OR participants contains me
        builder.or {
            // Public topics are pulled for every user.
            eq("is_public", true)
            // Topics the user wrote, whether public or private.
            eq("user_id", userId)
            // cs is Postgres array containment, and "{$userId}" is a one-element array literal. It
            // matches topics whose participants array includes this user.
            filter("participants", FilterOperator.CS, "{$userId}")
        }
        // A lastSyncTime of 0 means a full pull with no time filter. Any other value is turned
        // into ISO-8601 text and compared with updated_at.
        if (lastSyncTime > 0) {
            builder.gt("updated_at", Instant.fromEpochMilliseconds(lastSyncTime).toString())
        }
    }

    // Reads — non-suspend Flows
    fun getTopicsFlow(): Flow<List<DiscussionTopic>> = queries.selectAllTopics().asFlow().mapToList(Dispatchers.Default).map { list -> list.map { it.toTopicModel() } }

    /**
     * Emits again whenever the comment query's tables change, and maps the rows to models on
     * Dispatchers.Default.
     */
    fun getCommentsFlow(topicId: String): Flow<List<DiscussionComment>> = queries.selectCommentsForTopic(topicId).asFlow().mapToList(Dispatchers.Default).map { list -> list.map { it.toCommentModel() } }

    /**
     * Replaces the local comments of one topic with the server's copies, including their profiles
     * and reactions. Each fetched comment is written; local comments missing on the server are not
     * deleted by this pass.
     */
    suspend fun syncCommentsForTopic(topicId: String) {
        // Runs on Dispatchers.Default. It returns without doing anything when sync is off or the
        // user is signed out.
        withContext(Dispatchers.Default) {
            if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return@withContext

            try {
                // Fetch all comments with profiles and reactions embedded
                val remoteComments = SupabaseConfig.client.postgrest
                    .from("discussion_comments")
                    .select(columns = Columns.raw("*, profiles:user_id(id, full_name, nickname, email, avatar_url), reactions:discussion_comment_reactions(id, comment_id, user_id, reaction_type, created_at)")) {
                        // Fetches every comment of the topic, with no time filter.
                        filter { eq("topic_id", topicId) }
                    }
                    .decodeList<SupabaseDiscussionComment>()

                // All inserts and the recount run in one transaction. Observing flows see a single
                // change, and an exception inside rolls the whole batch back.
                database.transaction {
                    remoteComments.forEach { remote ->
                        val comment = remote.toModel()
                        // Remote comments get no localPath and are marked "SYNCED". A missing
                        // updated_at is stored as an empty string.
                        queries.insertComment(
                            id = comment.id,
                            topicId = comment.topicId,
                            userId = comment.userId,
                            content = comment.content,
                            imageUrl = comment.imageUrl,
                            localPath = null,
                            createdAt = comment.createdAt,
                            updatedAt = remote.updatedAt ?: "",
                            authorName = comment.profile?.displayName,
                            authorAvatarUrl = comment.profile?.avatarUrl,
                            syncStatus = "SYNCED",
                            reactionsJson = json.encodeToString(comment.reactions)
                        )
                    }

                    // Recount the comments stored locally for this topic
                    val countInDb = queries.countCommentsForTopic(topicId).executeAsOne()
                    // The count is taken from local rows. It therefore includes comments written
                    // locally but not yet on the server, not just the server's total.
                    queries.updateCommentCount(countInDb, topicId)
                }
            } catch (e: Exception) {
                // Errors are only printed. Because the transaction is rolled back, local comments
                // stay as they were.
                println("DEBUG_DISC: Remote comments sync failed: ${e.message}")
            }
        }
    }

    /**
     * Moves the blocking local lookup off the caller's thread.
     */
    suspend fun findLocalById(id: String): DiscussionTopic? = withContext(Dispatchers.Default) { localFindById(id) }

    // Writes
    suspend fun createAndSave(item: DiscussionTopic) = withContext(Dispatchers.Default) {
        // Sync needs both the per-user switch and an authenticated session. Every remote path in
        // this class checks the same pair.
        val isSyncEnabled = SupabaseConfig.isSyncUserEnabled && SupabaseConfig.isAuthenticated
        // A row written while sync is on is marked "PENDING_UPDATE" so a sync pass uploads it. A
        // row written while sync is off is stored as "SYNCED".
        localInsert(item, if (isSyncEnabled) "PENDING_UPDATE" else "SYNCED")
        // Starts a sync right after the local write, only when sync is enabled.
        if (isSyncEnabled) SyncManager.syncNow()
    }

    /**
     * Rewrites the stored author name and avatar on every topic and comment of this user. Rows
     * that have no joined profile then show the new values.
     */
    suspend fun updateLocalAuthor(userId: String, newName: String, newAvatarUrl: String?) {
        withContext(Dispatchers.Default) {
            // One transaction updates both tables, so topics and comments never show different
            // author names.
            database.transaction {
                queries.updateTopicAuthor(newName, newAvatarUrl, userId)
                queries.updateCommentAuthor(newName, newAvatarUrl, userId)
            }
        }
    }

    /**
     * One-shot read of the same query that getCommentsFlow observes.
     */
    suspend fun getComments(topicId: String): List<DiscussionComment> = withContext(Dispatchers.Default) {
        queries.selectCommentsForTopic(topicId).executeAsList().map { 
            it.toCommentModel() 
        }
    }

    /**
     * Runs on the caller's dispatcher, unlike most methods here. The comment is written locally
     * first, and it is uploaded only through the later sync.
     */
    suspend fun addComment(topicId: String, content: String, imageUrl: String? = null, localPath: String? = null) {
        val currentUserId = SupabaseConfig.currentUserId
        // Ensure URL is stripped before saving
        val shrunkImagePath = ServerConfig.shrinkStorageUrl(imageUrl)
        
        val commentId = randomUUID()
        // Decides both the stored sync status and whether syncNow is called.
        val canSyncWithSupabase = SupabaseConfig.isSyncUserEnabled && SupabaseConfig.isAuthenticated
        // The author name is the profile's nickname, then its full name, then "You" when no local
        // profile row exists.
        val profile = profileQueries.selectProfile(currentUserId).executeAsOneOrNull()
        // Positional arguments follow the query's column order. updatedAt is an empty string and
        // reactions start as "[]".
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
        // Bumps the stored count by one instead of recounting. The next syncCommentsForTopic
        // replaces it with a recount of local rows.
        queries.incrementCommentCount(topicId)
        if (canSyncWithSupabase) {
            // Uploads the new comment right away when sync is on.
            SyncManager.syncNow()
        }
    }

    /**
     * Public entry point for the private fetch below. It has the same silent no-op when sync is
     * off.
     */
    suspend fun refreshTopicFromServer(topicId: String) {
        forceFetchTopicFromServer(topicId)
    }

    private suspend fun forceFetchTopicFromServer(topicId: String) {
        // Returns silently with no fetch when sync is off or the user is not authenticated.
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return
        try {
            val response = SupabaseConfig.client.postgrest.from("discussion_topics")
                .select(getSyncSelectQuery()) {
                    filter { eq("id", topicId) }
                }
            // An id the server does not return leaves the local row unchanged.
            val serverTopic = response.decodeList<SupabaseDiscussionTopic>().firstOrNull()
            if (serverTopic != null) {
                val domainTopic = serverTopic.toModel()
                // The local row is read only to carry its localPath over, because server rows
                // never have one.
                val localTopic = queries.selectTopicById(topicId).executeAsOneOrNull()
                // Overwrites the local row with server data marked "SYNCED". The stored updatedAt
                // is the local clock plus 120000 ms, not the server's updated_at.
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

    suspend fun toggleTopicReaction(topicId: String, reactionType: String) {
        val userId = SupabaseConfig.currentUserId
        // "GUEST" as the current user id means no reaction is recorded at all.
        if (userId == "GUEST") return

        // 1. Optimistic update local
        queries.selectTopicById(topicId).executeAsOneOrNull()?.let { topic ->
            val currentList = try {
                json.decodeFromString<List<DiscussionReaction>>(topic.reactionsJson ?: "[]").toMutableList()
            } catch (e: Exception) { mutableListOf<DiscussionReaction>() }
            
            // Each user holds at most one reaction on a topic. The same type toggles it off, and a
            // different type replaces it. For example, with "like" stored, tapping "like" removes
            // it, while tapping "heart" swaps it for "heart".
            val existingIndex = currentList.indexOfFirst { it.userId == userId }
            if (existingIndex != -1) {
                if (currentList[existingIndex].reactionType == reactionType) {
                    currentList.removeAt(existingIndex)
                } else {
                    currentList.removeAt(existingIndex)
                    // "temp" and an empty createdAt are placeholders until the server re-fetch
                    // rewrites the list with real ids.
                    currentList.add(DiscussionReaction("temp", topicId, userId, reactionType, ""))
                }
            } else {
                currentList.add(DiscussionReaction("temp", topicId, userId, reactionType, ""))
            }
            
            // Rewrites the row with only the reaction list changed. isPublic is passed as the
            // stored Long, and syncStatus and updatedAt keep their values.
            queries.insertTopic(
                topic.id, topic.userId, topic.title, topic.content, topic.imageUrl,
                topic.localPath, topic.isPublic, topic.createdAt, topic.updatedAt,
                topic.authorName, topic.authorAvatarUrl, topic.commentCount, topic.syncStatus,
                json.encodeToString(currentList), topic.participantsJson
            )
        }

        // 2. Sync Remote
        if (SupabaseConfig.isSyncUserEnabled && SupabaseConfig.isAuthenticated) {
            try {
                // The server is queried again, not the local list, so the remote change is decided
                // by the server's current row for this topic and user.
                val existing = SupabaseConfig.client.postgrest.from("discussion_topic_reactions")
                    .select { filter { eq("topic_id", topicId); eq("user_id", userId) } }
                    .decodeList<DiscussionReaction>().firstOrNull()
                
                if (existing != null) {
                    if (existing.reactionType == reactionType) {
                        // Same type already stored on the server: delete it, which toggles it off.
                        SupabaseConfig.client.postgrest.from("discussion_topic_reactions").delete { filter { eq("id", existing.id) } }
                    } else {
                        // Different type: update the type in place, keeping the row id.
                        SupabaseConfig.client.postgrest.from("discussion_topic_reactions").update(ReactionUpdateRequest(reactionType)) { filter { eq("id", existing.id) } }
                    }
                } else {
                    // No reaction yet, so insert a new one.
                    SupabaseConfig.client.postgrest.from("discussion_topic_reactions").insert(TopicReactionInsertRequest(topicId, userId, reactionType))
                }
                // Re-reads the topic so the local reactions, comment count and placeholder ids
                // match the server. On failure the optimistic local list stays.
                forceFetchTopicFromServer(topicId)
            } catch (e: Exception) { println("DEBUG_DISC: Remote topic reaction failed: ${e.message}") }
        }
    }

    // Fluid Toggle for Comments (Optimistic UI)
    suspend fun toggleCommentReaction(commentId: String, reactionType: String) {
        val userId = SupabaseConfig.currentUserId
        // Same guest check as topic reactions.
        if (userId == "GUEST") return

        // 1. Fetch current local reactions
        val localComment = queries.selectCommentById(commentId).executeAsOneOrNull()
        if (localComment != null) {
            val currentReactions = try {
                // Uses an explicit ListSerializer, which decodes the same way as the reified form
                // used in the topic mappers.
                json.decodeFromString(ListSerializer(DiscussionCommentReaction.serializer()), localComment.reactionsJson ?: "[]").toMutableList()
            } catch (e: Exception) {
                mutableListOf<DiscussionCommentReaction>()
            }

            // Same one-reaction-per-user rule as topic reactions.
            val existingIndex = currentReactions.indexOfFirst { it.userId == userId }
            
            if (existingIndex != -1) {
                val existing = currentReactions[existingIndex]
                if (existing.reactionType == reactionType) {
                    currentReactions.removeAt(existingIndex) // Toggle OFF
                } else {
                    currentReactions.removeAt(existingIndex) // Switch type
                    // The placeholder id and empty createdAt last until syncCommentsForTopic
                    // rewrites the reactions from the server.
                    currentReactions.add(DiscussionCommentReaction(id = "temp", commentId = commentId, userId = userId, reactionType = reactionType, createdAt = ""))
                }
            } else {
                currentReactions.add(DiscussionCommentReaction(id = "temp", commentId = commentId, userId = userId, reactionType = reactionType, createdAt = ""))
            }

            // 2. INSTANT LOCAL SAVE
            queries.insertComment(
                localComment.id, localComment.topicId, localComment.userId, localComment.content,
                localComment.imageUrl, localComment.localPath, localComment.createdAt, localComment.updatedAt,
                localComment.authorName, localComment.authorAvatarUrl, localComment.syncStatus,
                json.encodeToString(ListSerializer(DiscussionCommentReaction.serializer()), currentReactions)
            )
        }

        // 3. REMOTE OPERATION
        if (SupabaseConfig.isSyncUserEnabled && SupabaseConfig.isAuthenticated) {
            try {
                // postgrest["table"] is the indexing form of from("table").
                val existingRemote = SupabaseConfig.client.postgrest["discussion_comment_reactions"].select {
                    filter { 
                        eq("comment_id", commentId)
                        eq("user_id", userId)
                    }
                }.decodeList<DiscussionCommentReaction>().firstOrNull()

                // Same delete, update or insert choice as for topics, based on the server's
                // current row.
                if (existingRemote != null) {
                    if (existingRemote.reactionType == reactionType) {
                        SupabaseConfig.client.postgrest["discussion_comment_reactions"].delete { filter { eq("id", existingRemote.id) } }
                    } else {
                        SupabaseConfig.client.postgrest["discussion_comment_reactions"].update(
                            ReactionUpdateRequest(reactionType)
                        ) { filter { eq("id", existingRemote.id) } }
                    }
                } else {
                    SupabaseConfig.client.postgrest["discussion_comment_reactions"].insert(CommentReactionInsertRequest(commentId, userId, reactionType))
                }
                // Refresh local UI after sync
                val topicId = queries.selectCommentById(commentId).executeAsOneOrNull()?.topicId
                // The topic id is read again from the local row. If the comment is not stored
                // locally, no refresh happens.
                if (topicId != null) syncCommentsForTopic(topicId)
            } catch (e: Exception) {
                // The optimistic local change is kept when any remote step fails.
                println("DEBUG_DISC: Remote reaction toggle failed: ${e.message}")
            }
        }
    }

    /**
     * Returns the uploaded file name (null when offline or when the upload fails) paired with the
     * local path.
     */
    suspend fun uploadImage(fileName: String, bytes: ByteArray): Pair<String?, String?> {
        // ALWAYS save locally first with naming convention: [basename]_[YYMMddHHmm]_[random].[ext]
        val timestampStr = formatTimestampYYMMDDHHmm(currentTimeMillis())
        // The last dot splits off the extension, so "a.b.png" gives base "a.b" and extension
        // "png".
        val lastDot = fileName.lastIndexOf('.')
        val baseName = if (lastDot != -1) fileName.substring(0, lastDot) else fileName
        // A name without a dot gets "jpg". For example, "photo" becomes
        // "photo_<stamp>_<random>.jpg".
        val extension = if (lastDot != -1) fileName.substring(lastDot + 1) else "jpg"
        // Only the base name is sanitized; the extension is kept as given. For example, "my
        // photo.png" becomes "my_photo_<stamp>_<random>.png"; the random part keeps two images of
        // the same name within one minute apart.
        val uniqueFileName = "${baseName.replace(Regex("[^a-zA-Z0-9]"), "_")}_${timestampStr}_${randomUUID().take(8)}.$extension"
        
        // The bytes are written to local storage before any network step, so the image is kept
        // even if the upload fails.
        val savedLocalPath = LocalImageManager.saveImage(bytes, uniqueFileName)
        
        // Offline or signed out: only the local path is returned.
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) {
            return null to savedLocalPath
        }

        return try {
            val userId = SupabaseConfig.currentUserId
            // Files are grouped in the bucket under a folder named after the user id.
            val remotePath = "$userId/$uniqueFileName"
            
            SupabaseConfig.client.storage.from("discussion-images").upload(remotePath, bytes)
            uniqueFileName to savedLocalPath
        } catch (e: Exception) {
            println("DEBUG_DISC: Image upload failed: ${e.message}")
            // A failed upload is only printed, and the caller still gets the local path.
            null to savedLocalPath
        }
    }

    fun getPublicImageUrl(path: String): String {
        // Returns an empty string when expandStorageUrl gives null.
        return ServerConfig.expandStorageUrl(path, "discussion-images") ?: ""
    }

    /**
     * Changes participants only on the server, then re-fetches so the local row picks up the new
     * list. It does nothing when sync is off.
     */
    suspend fun updateParticipants(topicId: String, participants: List<String>) {
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return

        try {
            SupabaseConfig.client.postgrest.from("discussion_topics").update(
                ParticipantUpdateRequest(participants)
            ) {
                filter { eq("id", topicId) }
            }
            // Runs only after the update succeeds. Any failure in either step is ignored, and the
            // local row keeps its old participants.
            forceFetchTopicFromServer(topicId)
        } catch (e: Exception) {
            // Failures are ignored
        }
    }

    /**
     * Unlike most remote reads here, errors are not caught and reach the caller.
     */
    suspend fun getParticipantProfiles(participantIds: List<String>): List<Profile> = withContext(Dispatchers.Default) {
        if (!SupabaseConfig.isSyncUserEnabled || !SupabaseConfig.isAuthenticated) return@withContext emptyList()
        
        SupabaseConfig.client.postgrest.from("profiles")
            .select { 
                filter { 
                    or {
                        // Each id adds one equality test inside the or group, so a row matching
                        // any of the ids is returned.
                        participantIds.forEach { id -> eq("id", id) }
                    }
                }
            }
            .decodeList<Profile>()
    }

    /**
     * @param topic The current topic (needed for participants list)
     * @param userId The ID of the user to add as participant
     */
    suspend fun addParticipant(topic: DiscussionTopic, userId: String) {
        // List plus appends the id even when it is already present.
        val updatedParticipants = topic.participants + userId
        updateParticipants(topic.id, updatedParticipants)
    }

    suspend fun removeParticipant(topic: DiscussionTopic, userId: String) {
        // List minus removes only the first occurrence of the id.
        val newParticipants = topic.participants - userId
        updateParticipants(topic.id, newParticipants)
    }

    /**
     * updatedAt goes from epoch millis to ISO-8601 text. The count is wrapped in a one-element
     * list to match the shape of the embedded comments(count) column.
     */
    override fun mapToSupabase(item: DiscussionTopic): SupabaseDiscussionTopic = SupabaseDiscussionTopic(
        id = item.id, userId = item.userId, title = item.title, content = item.content,
        imageUrl = item.imageUrl, isPublic = item.isPublic, participants = item.participants, createdAt = item.createdAt,
        updatedAt = kotlin.time.Instant.fromEpochMilliseconds(item.updatedAt).toString(),
        profiles = item.profile, reactions = item.reactions, comments = listOf(SupabaseCount(item.commentCount))
    )

    /**
     * Uses the same toModel that the refresh path uses.
     */
    override fun mapToDomain(item: SupabaseDiscussionTopic): DiscussionTopic = item.toModel()
}

/**
 * Wire shape of a topic row as decoded from PostgREST, including the embedded profiles, reactions
 * and comments-count columns named in getSyncSelectQuery.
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
        content = content ?: "",
        imageUrl = ServerConfig.shrinkStorageUrl(imageUrl),
        localPath = null,
        isPublic = isPublic,
        createdAt = createdAt ?: "",
        updatedAt = updatedAt?.let {
            // updated_at is parsed as an ISO-8601 instant into epoch millis.
            try {
                kotlin.time.Instant.parse(it).toEpochMilliseconds()
            } catch (_: Exception) {
                // Text that cannot be parsed becomes 0, the same value as a missing timestamp.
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
 * The embedded comments(count) column arrives as a list holding one object with a count field.
 * toModel reads the first element, or 0 when the list is empty.
 */
@Serializable
data class SupabaseCount(val count: Long)

/**
 * Wire shape of a comment row, with the embedded author profile and reactions requested by
 * syncCommentsForTopic.
 */
@Serializable
data class SupabaseDiscussionComment(
    val id: String, @SerialName("topic_id") val topicId: String, @SerialName("user_id") val userId: String,
    val content: String?, @SerialName("image_url") val imageUrl: String?, @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null, val profiles: Profile? = null, val reactions: List<DiscussionCommentReaction>? = null
) {
    /**
     * Missing content and createdAt become empty strings. updated_at stays as text in
     * updatedAtStr.
     */
    fun toModel(): DiscussionComment = DiscussionComment(
        id = id,
        topicId = topicId,
        userId = userId,
        content = content ?: "",
        imageUrl = ServerConfig.shrinkStorageUrl(imageUrl),
        localPath = null,
        createdAt = createdAt ?: "",
        updatedAtStr = updatedAt,
        profile = profiles,
        reactions = reactions ?: emptyList()
    )
}

/**
 * Serializable mapping of a topic reaction row, with snake_case column names matched through
 * SerialName.
 */
@Serializable
data class SupabaseDiscussionReaction(
    val id: String, @SerialName("topic_id") val topicId: String, @SerialName("user_id") val userId: String,
    @SerialName("reaction_type") val reactionType: String, @SerialName("created_at") val createdAt: String? = null
)
