package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.DiscussionComment
import com.brinorel.lifecompanion.data.models.DiscussionCommentReaction
import com.brinorel.lifecompanion.data.models.DiscussionReaction
import com.brinorel.lifecompanion.data.models.DiscussionTopic
import com.brinorel.lifecompanion.data.models.DiscussionUpsertRequest
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.db.SelectAllTopics
import com.brinorel.lifecompanion.db.SelectCommentsForTopic
import com.brinorel.lifecompanion.db.SelectPendingSync
import com.brinorel.lifecompanion.db.SelectTopicById
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlin.time.Instant
import kotlinx.serialization.json.Json

class DiscussionRepository(
    private val supabaseClient: SupabaseClient,
    private val storage: FileRepository,
    private val attachmentRepo: AttachmentRepository,
    private val databaseHelper: DatabaseHelper,
    private val json: Json,
    private val authRepo: AuthRepository
) : BaseRepository() {

    override fun getTableName(): String = "discussion_topics"

    override fun SupabaseDiscussionTopic.getIdValue(): String = id

    override fun SupabaseDiscussionTopic.getDeletedValue(): Boolean = isDeleted

    override fun SupabaseDiscussionTopic.getUserIdValue(): String = userId

    /**
     * Instant.parse throws if the timestamp is not ISO-8601.
     */
    override fun SupabaseDiscussionTopic.getUpdatedAtValue(): Long = Instant.parse(updatedAt).toEpochMilliseconds()

    override fun SupabaseDiscussionTopic.getCreatedAtValue(): Long = Instant.parse(createdAt).toEpochMilliseconds()

    protected suspend fun supabaseUpsert(item: SupabaseDiscussionTopic): PostgrestResult {
        // Only these seven fields go into the request; createdAt, updatedAt and isDeleted are not
        // sent.
        val filtered = DiscussionUpsertRequest(
            item.id,
            item.userId,
            item.title,
            item.content,
            item.imageUrl,
            item.isPublic,
            item.participants
        )
        return getPostgrest().upsert(listOf(filtered)) {
            // select() makes the upsert return the stored row, which decodeSingle then reads.
            select()
        }
    }

    override fun decodeList(result: PostgrestResult): List<SupabaseDiscussionTopic> = result.decodeList<SupabaseDiscussionTopic>()

    /**
     * first() throws NoSuchElementException when the result holds no rows.
     */
    override fun decodeSingle(result: PostgrestResult): SupabaseDiscussionTopic = result.decodeList<SupabaseDiscussionTopic>().first()

    override fun getSyncSelectQuery(): Columns {
        // profiles:user_id embeds the author profile through user_id, and
        // discussion_comments(count) returns a count rather than the comments themselves.
        return Columns.raw(
            "*, " +
                "profiles:user_id(id, full_name, nickname, email, avatar_url), " +
                "reactions:discussion_reactions(id, topic_id, user_id, reaction_type, created_at), " +
                "discussion_comments(count)"
        )
    }

    override fun applySyncFilter(builder: PostgrestFilterBuilder, userId: String, lastSyncTime: Long) {
        // Special case for discussions:
        // Sync is_public=true OR user_id=me OR participants contains me
        builder.or {
            eq("is_public", true)
            eq("user_id", userId)
            // "{id}" is a Postgres array literal, so CS matches topics whose participants array
            // contains the current user.
            filter("participants", FilterOperator.CS, "{$userId}")
        }
        // Zero or a negative value means there was no previous sync, so every visible topic is
        // fetched.
        if (lastSyncTime > 0) {
            // The comparison is strict, so a row whose updated_at equals the last sync time is not
            // fetched again. The bound is sent as an ISO-8601 string.
            builder.gt("updated_at", Instant.fromEpochMilliseconds(lastSyncTime).toString())
        }
    }

    // Without any joined profile column, fall back to the stored author fields
    private fun SelectAllTopics.toTopicModel() = DiscussionTopic(
        id = id,
        userId = userId,
        title = title,
        content = content,
        imageUrl = imageUrl,
        localImagePath = localPath,
        isPublic = isPublic == 1L,
        participants = try {
            // A null column decodes as an empty list, and malformed JSON also yields an empty list
            // instead of failing the row.
            json.decodeFromString<List<String>>(this.participantsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        createdAt = createdAt,
        updatedAt = updatedAt,
        profiles = if (profileAvatar != null || profileNickname != null || profileName != null) {
            // Each joined field wins over its stored author field, but nickname has no stored
            // fallback.
            Profile(userId, profileName ?: authorName, avatarUrl = profileAvatar ?: authorAvatarUrl, nickname = profileNickname)
        } else {
            // If there is no author name either, profiles is null.
            authorName?.let { Profile(userId, it, avatarUrl = authorAvatarUrl) }
        },
        reactions = try {
            json.decodeFromString<List<DiscussionReaction>>(this.reactionsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        commentCount = this.commentCount.toInt(),
        syncStatus = syncStatus
    )

    /**
     * This mapping is the same as SelectAllTopics.toTopicModel.
     */
    private fun SelectTopicById.toTopicModel() = DiscussionTopic(
        id = id,
        userId = userId,
        title = title,
        content = content,
        imageUrl = imageUrl,
        localImagePath = localPath,
        isPublic = isPublic == 1L,
        participants = try {
            json.decodeFromString<List<String>>(this.participantsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        createdAt = createdAt,
        updatedAt = updatedAt,
        profiles = if (profileAvatar != null || profileNickname != null || profileName != null) {
            Profile(userId, profileName ?: authorName, avatarUrl = profileAvatar ?: authorAvatarUrl, nickname = profileNickname)
        } else {
            authorName?.let { Profile(userId, it, avatarUrl = authorAvatarUrl) }
        },
        reactions = try {
            json.decodeFromString<List<DiscussionReaction>>(this.reactionsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        commentCount = this.commentCount.toInt(),
        syncStatus = syncStatus
    )

    private fun SelectPendingSync.toTopicModel() = DiscussionTopic(
        id = id,
        userId = userId,
        title = title,
        content = content,
        imageUrl = imageUrl,
        localImagePath = localPath,
        isPublic = isPublic == 1L,
        participants = try {
            json.decodeFromString<List<String>>(this.participantsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        createdAt = createdAt,
        updatedAt = updatedAt,
        profiles = if (profileAvatar != null || profileNickname != null || profileName != null) {
            Profile(userId, profileName ?: authorName, avatarUrl = profileAvatar ?: authorAvatarUrl, nickname = profileNickname)
        } else {
            authorName?.let { Profile(userId, it, avatarUrl = authorAvatarUrl) }
        },
        reactions = try {
            json.decodeFromString<List<DiscussionReaction>>(this.reactionsJson ?: "[]")
        } catch (e: Exception) {
            emptyList()
        },
        commentCount = this.commentCount.toInt(),
        syncStatus = syncStatus
    )

    /**
     * This uses the same profile and reaction fallbacks as the topic mappings, with reactions
     * decoded as comment reactions.
     */
    private fun SelectCommentsForTopic.toCommentModel() = DiscussionComment(
        id = id,
        topicId = topicId,
        userId = userId,
        content = content,
        imageUrl = imageUrl,
        localImagePath = localPath,
        createdAt = createdAt,
        updatedAt = updatedAt,
        profiles = if (profileAvatar != null || profileNickname != null || profileName != null) {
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
}
