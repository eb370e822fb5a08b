/*
 * Keeps discussion comments in a local SQL cache and syncs them with the remote
 * "discussion_comments" table, filling in the storage and query hooks that BaseRepository calls.
 * Local reads turn generated query rows into DiscussionComment through the toModel extensions,
 * which rebuild an author Profile and parse a reactions JSON column. Writes store a sync status
 * string with each row, and status changes reuse one update query. Remote traffic upserts a
 * reduced request object and pulls rows with the author profile and reactions embedded, filtered
 * by creation time.
 */
package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.config.ServerConfig
import com.brinorel.lifecompanion.data.models.DiscussionComment
import com.brinorel.lifecompanion.data.models.DiscussionCommentRequest
import com.brinorel.lifecompanion.data.models.Profile
import com.brinorel.lifecompanion.db.DbDiscussionComment
import com.brinorel.lifecompanion.db.DiscussionQueries
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.db.SelectAllComments
import com.brinorel.lifecompanion.db.SelectCommentById
import com.brinorel.lifecompanion.db.SelectPendingCommentsSync

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import io.github.jan.supabase.postgrest.result.PostgrestResult

import kotlin.time.Instant

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DiscussionCommentRepository(private val database: LifeCompanionDatabase) : 
    BaseRepository<DiscussionComment, DiscussionComment>("discussion_comments") {

    private val queries: DiscussionQueries = database.discussionQueries
    /**
     * ignoreUnknownKeys lets reaction objects with extra fields still decode, and encodeDefaults
     * writes default-valued fields into the stored JSON.
     */
    private val json = Json { 
        ignoreUnknownKeys = true 
        encodeDefaults = true
    }

    override suspend fun localSelectAll(): List<DiscussionComment> {
        return queries.selectAllComments().executeAsList().map { it.toModel() }
    }

    override suspend fun localSelectPending(): List<DiscussionComment> {
        return queries.selectPendingCommentsSync().executeAsList().map { it.toModel() }
    }

    override fun localFindById(id: String): DiscussionComment? {
        return queries.selectCommentById(id).executeAsOneOrNull()?.toModel()
    }

    /**
     * The image URL is shrunk by ServerConfig before storage, a null updatedAtStr is stored as an
     * empty string, and the author name and avatar are copied into the row. The avatar prefers the
     * comment's own authorAvatarUrl over the profile's. Reactions are stored as a JSON string that
     * toModel parses back.
     */
    override suspend fun localInsert(item: DiscussionComment, syncStatus: String) {
        queries.insertComment(
            id = item.id,
            topicId = item.topicId,
            userId = item.userId,
            content = item.content,
            imageUrl = ServerConfig.shrinkStorageUrl(item.imageUrl),
            localPath = item.localPath,
            createdAt = item.createdAt,
            updatedAt = item.updatedAtStr ?: "",
            authorName = item.profile?.displayName,
            authorAvatarUrl = item.authorAvatarUrl ?: item.profile?.avatarUrl,
            syncStatus = syncStatus,
            reactionsJson = json.encodeToString(item.reactions)
        )
    }

    /**
     * Only the status is written, matched by id; the updatedAt argument does not reach the query.
     */
    override suspend fun localUpdateSyncStatus(id: String, syncStatus: String, updatedAt: Long) {
        queries.updateCommentSyncStatus(syncStatus, id)
    }

    override suspend fun localHardDelete(id: String) {
        queries.deleteCommentById(id)
    }

    /**
     * The row stays in the table and only its status becomes "PENDING_DELETE"; localHardDelete is
     * what removes it.
     */
    override suspend fun localMarkPendingDelete(id: String, updatedAt: Long) {
        queries.updateCommentSyncStatus("PENDING_DELETE", id)
    }

    /**
     * Local and remote sides share the DiscussionComment type, so both mappings return the item
     * unchanged.
     */
    override fun mapToSupabase(item: DiscussionComment) = item
    override fun mapToDomain(item: DiscussionComment) = item

    /**
     * Only id, topic, user, content and image URL are sent, so profile, reactions, local path and
     * timestamps are not written remotely. select() asks the server to return the upserted row so
     * decodeSingle has a row to read.
     */
    override suspend fun supabaseUpsert(item: DiscussionComment): PostgrestResult {
        val request = DiscussionCommentRequest(item.id, item.topicId, item.userId, item.content, item.imageUrl)
        return postgrest.upsert(request) {
            select()
        }
    }

    override fun decodeList(result: PostgrestResult): List<DiscussionComment> = result.decodeList<DiscussionComment>()
    /**
     * first() throws if the result is empty.
     */
    override fun decodeSingle(result: PostgrestResult): DiscussionComment {
        return decodeList(result).first()
    }

    override fun getSyncSelectQuery(): Columns {
        // Embeds the author's profile through the user_id relation and the comment's reactions,
        // which supply the profile and reactions fields when decoded.
        return Columns.raw("*, profiles:user_id(id, full_name, nickname, email, avatar_url), reactions:discussion_comment_reactions(id, comment_id, user_id, reaction_type, created_at)")
    }

    override fun applySyncFilter(builder: PostgrestFilterBuilder, userId: String, lastSyncTime: Long) {
        // A lastSyncTime of zero or less adds no filter and fetches every row. A positive value
        // keeps only rows whose created_at is later than that instant, formatted as an ISO-8601
        // string.
        if (lastSyncTime > 0) {
            builder.gt("created_at", Instant.fromEpochMilliseconds(lastSyncTime).toString())
        }
    }

    /**
     * If any joined profile column is present, a Profile is built and missing name or avatar fall
     * back to the cached author columns. For example, with profileAvatar set and profileName null,
     * fullName comes from authorName. With no joined columns but an authorName, a Profile without
     * nickname is built; with neither, profile is null. A null reactions column parses as "[]",
     * and malformed JSON also yields an empty list.
     */
    private fun SelectAllComments.toModel(): DiscussionComment = DiscussionComment(
        id = id,
        topicId = topicId,
        userId = userId,
        content = content,
        imageUrl = imageUrl,
        localPath = localPath,
        createdAt = createdAt,
        updatedAtStr = updatedAt,
        // Joined profile columns win; otherwise fall back to the cached author fields
        profile = if (profileAvatar != null || profileNickname != null || profileName != null) {
            Profile(
                id = userId,
                fullName = profileName ?: authorName,
                avatarUrl = profileAvatar ?: authorAvatarUrl,
                nickname = profileNickname
            )
        } else if (authorName != null) {
            Profile(
                id = userId,
                fullName = authorName,
                avatarUrl = authorAvatarUrl
            )
        } else null,
        reactions = try {
            json.decodeFromString(reactionsJson ?: "[]")
        } catch (e: Exception) { emptyList() }
    )

    /**
     * Same mapping as for SelectAllComments, applied to the single-row query type; changes to one
     * mapping need to be repeated in the others.
     */
    private fun SelectCommentById.toModel(): DiscussionComment = DiscussionComment(
        id = id,
        topicId = topicId,
        userId = userId,
        content = content,
        imageUrl = imageUrl,
        localPath = localPath,
        createdAt = createdAt,
        updatedAtStr = updatedAt,
        profile = if (profileAvatar != null || profileNickname != null || profileName != null) {
            Profile(
                id = userId,
                fullName = profileName ?: authorName,
                avatarUrl = profileAvatar ?: authorAvatarUrl,
                nickname = profileNickname
            )
        } else if (authorName != null) {
            Profile(
                id = userId,
                fullName = authorName,
                avatarUrl = authorAvatarUrl
            )
        } else null,
        reactions = try {
            json.decodeFromString(reactionsJson ?: "[]")
        } catch (e: Exception) { emptyList() }
    )

    /**
     * Same mapping again for rows returned by the pending-sync query.
     */
    private fun SelectPendingCommentsSync.toModel(): DiscussionComment = DiscussionComment(
        id = id,
        topicId = topicId,
        userId = userId,
        content = content,
        imageUrl = imageUrl,
        localPath = localPath,
        createdAt = createdAt,
        updatedAtStr = updatedAt,
        profile = if (profileAvatar != null || profileNickname != null || profileName != null) {
            Profile(
                id = userId,
                fullName = profileName ?: authorName,
                avatarUrl = profileAvatar ?: authorAvatarUrl,
                nickname = profileNickname
            )
        } else if (authorName != null) {
            Profile(
                id = userId,
                fullName = authorName,
                avatarUrl = authorAvatarUrl
            )
        } else null,
        reactions = try {
            json.decodeFromString(reactionsJson ?: "[]")
        } catch (e: Exception) { emptyList() }
    )

    /**
     * This row type carries only the cached author columns, so the profile is built from
     * authorName alone and has no nickname.
     */
    private fun DbDiscussionComment.toModel(): DiscussionComment = DiscussionComment(
        id = id,
        topicId = topicId,
        userId = userId,
        content = content,
        imageUrl = imageUrl,
        localPath = localPath,
        createdAt = createdAt,
        updatedAtStr = updatedAt,
        profile = if (authorName != null) Profile(
            id = userId,
            fullName = authorName,
            avatarUrl = authorAvatarUrl
        ) else null,
        reactions = try {
            json.decodeFromString(reactionsJson ?: "[]")
        } catch (e: Exception) { emptyList() }
    )
}
