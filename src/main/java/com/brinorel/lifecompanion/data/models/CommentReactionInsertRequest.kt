package com.brinorel.lifecompanion.data.models

/**
 * 评论反应插入请求
 */
@kotlinx.serialization.Serializable
data class CommentReactionInsertRequest(
    @kotlinx.serialization.SerialName("comment_id") val commentId: String,
    @kotlinx.serialization.SerialName("user_id") val userId: String,
    @kotlinx.serialization.SerialName("reaction_type") val reactionType: String
)
