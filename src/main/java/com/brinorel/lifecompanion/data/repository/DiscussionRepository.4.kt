package com.brinorel.lifecompanion.data.repository

import com.brinorel.lifecompanion.data.models.DiscussionReaction
import com.brinorel.lifecompanion.data.models.ReactionUpdateRequest
import com.brinorel.lifecompanion.data.models.TopicReactionInsertRequest
import com.brinorel.lifecompanion.db.DiscussionQueries
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DiscussionRepository(
    private val queries: DiscussionQueries,
    private val json: Json
) : BaseRepository() {

    suspend fun toggleTopicReaction(topicId: String, reactionType: String) {
        val userId = SupabaseConfig.currentUserId
        // Guests change neither local nor remote reactions.
        if (userId == "GUEST") return

        // 1. Optimistic update local
        queries.selectTopicById(topicId).executeAsOneOrNull()?.let { topic ->
            val currentList = try {
                // Missing or unparsable reaction JSON counts as no reactions, so the toggle still
                // applies.
                json.decodeFromString<List<DiscussionReaction>>(topic.reactionsJson ?: "[]").toMutableList()
            } catch (e: Exception) { mutableListOf<DiscussionReaction>() }
            
            // Each user holds at most one reaction: the same type toggles it off, and a different
            // type replaces it.
            val existingIndex = currentList.indexOfFirst { it.userId == userId }
            if (existingIndex != -1) {
                if (currentList[existingIndex].reactionType == reactionType) {
                    currentList.removeAt(existingIndex)
                } else {
                    currentList.removeAt(existingIndex)
                    currentList.add(DiscussionReaction("temp", topicId, userId, reactionType, ""))
                }
            } else {
                currentList.add(DiscussionReaction("temp", topicId, userId, reactionType, ""))
            }
            
            // The whole topic row is rewritten, with only the reactions JSON changed.
            queries.insertTopic(
                topic.id, topic.userId, topic.title, topic.content, topic.imageUrl,
                topic.localPath, topic.isPublic, topic.createdAt, topic.updatedAt,
                topic.authorName, topic.authorAvatarUrl, topic.commentCount, topic.syncStatus,
                json.encodeToString(currentList), topic.participantsJson
            )
        }

        // 2. Sync Remote
        if (SupabaseConfig.isSyncUserEnabled && SupabaseConfig.isAuthenticated) {
            // On failure the error is only printed, and the optimistic local change stays in
            // place.
            try {
                // The remote toggle is decided from the server's row for this user, not from the
                // local list.
                val existing = SupabaseConfig.client.postgrest.from("discussion_topic_reactions")
                    .select { filter { eq("topic_id", topicId); eq("user_id", userId) } }
                    .decodeList<DiscussionReaction>().firstOrNull()
                
                if (existing != null) {
                    if (existing.reactionType == reactionType) {
                        SupabaseConfig.client.postgrest.from("discussion_topic_reactions").delete { filter { eq("id", existing.id) } }
                    } else {
                        SupabaseConfig.client.postgrest.from("discussion_topic_reactions").update(ReactionUpdateRequest(reactionType)) { filter { eq("id", existing.id) } }
                    }
                } else {
                    SupabaseConfig.client.postgrest.from("discussion_topic_reactions").insert(TopicReactionInsertRequest(topicId, userId, reactionType))
                }
                // Refetching the topic replaces the optimistic list, including its "temp" entries,
                // with the server's reactions.
                forceFetchTopicFromServer(topicId)
            } catch (e: Exception) { println("DEBUG_DISC: Remote topic reaction failed: ${e.message}") }
        }
    }

}
