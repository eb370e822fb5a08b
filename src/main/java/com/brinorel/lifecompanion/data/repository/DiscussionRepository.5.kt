package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.CommentReactionInsertRequest
import com.brinorel.lifecompanion.data.models.DiscussionCommentReaction
import com.brinorel.lifecompanion.data.models.ReactionUpdateRequest
import com.brinorel.lifecompanion.db.DiscussionQueries
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class DiscussionRepository(
    private val queries: DiscussionQueries,
    private val json: Json
) : BaseRepository() {

    // Fluid Toggle for Comments (Optimistic UI)
    suspend fun toggleCommentReaction(commentId: String, reactionType: String) {
        val userId = SupabaseConfig.currentUserId
        // Guests never change reactions, locally or remotely.
        if (userId == "GUEST") return

        // 1. Fetch current local reactions
        val localComment = queries.selectCommentById(commentId).executeAsOneOrNull()
        // A comment not cached locally skips the local update but still reaches the remote step.
        if (localComment != null) {
            val currentReactions = try {
                // A null or unreadable reactions field counts as empty, so saving afterwards
                // leaves only this user's reaction.
                json.decodeFromString(ListSerializer(DiscussionCommentReaction.serializer()), localComment.reactionsJson ?: "[]").toMutableList()
            } catch (e: Exception) {
                mutableListOf<DiscussionCommentReaction>()
            }

            // A user holds at most one reaction per comment, so the match is by user only; a
            // different type replaces the old one rather than adding a second.
            val existingIndex = currentReactions.indexOfFirst { it.userId == userId }
            
            if (existingIndex != -1) {
                val existing = currentReactions[existingIndex]
                if (existing.reactionType == reactionType) {
                    currentReactions.removeAt(existingIndex) // Toggle OFF
                } else {
                    currentReactions.removeAt(existingIndex) // Switch type
                    // The placeholder id and empty timestamp remain until a topic sync reloads the
                    // comment.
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
                val existingRemote = SupabaseConfig.client.postgrest["discussion_comment_reactions"].select {
                    filter { 
                        eq("comment_id", commentId)
                        eq("user_id", userId)
                    }
                }.decodeList<DiscussionCommentReaction>().firstOrNull()

                // The remote action is chosen from the server's row, not the local list, so both
                // sides toggle on their own state and the refresh below reconciles them.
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
                if (topicId != null) syncCommentsForTopic(topicId)
            } catch (e: Exception) {
                // Failures are only logged; the local change stays as written.
                println("DEBUG_DISC: Remote reaction toggle failed: ${e.message}")
            }
        }
    }

}
