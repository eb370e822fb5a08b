/*
 * Wraps the discussion tables in typed SQL calls: reads join each topic or comment row with its
 * author's DbProfile row, and writes insert, update or delete topic and comment rows. Each
 * row-returning read comes in two forms, one taking a mapper over the raw columns and one that
 * passes a row class constructor as that mapper, so the mapper's column order is the one place
 * that ties cursor positions to fields. Reads without arguments are built directly with Query and
 * a table-name array, while reads with an argument use the private inner query classes at the end,
 * which bind the argument and register listeners on the tables they read. Each write runs on the
 * driver and then calls notifyQueries with the table it touched, which is what makes listening
 * queries re-run.
 */
package com.brinorel.lifecompanion.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds only the driver handed to TransacterImpl, which also supplies notifyQueries; every method
 * here reads or writes through that same driver.
 */
public class DiscussionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Newest-first list of every topic. The LEFT JOIN keeps topics whose userId has no DbProfile
   * row; for those, cursor positions 15 to 17 read null, while authorName and authorAvatarUrl
   * stored on the topic itself still come back. Positions 0 to 14 follow the t.* column list in
   * the SELECT, so adding a column means changing that list, the mapper signature and the cursor
   * indices together. The !! calls throw if a column read as non-null holds NULL. createdAt is
   * read back with getString, and rows are sorted on that column.
   */
  public fun <T : Any> selectAllTopics(mapper: (
    id: String,
    userId: String,
    title: String,
    content: String,
    imageUrl: String?,
    localPath: String?,
    isPublic: Long,
    createdAt: String,
    updatedAt: Long,
    authorName: String?,
    authorAvatarUrl: String?,
    commentCount: Long,
    syncStatus: String,
    reactionsJson: String?,
    participantsJson: String?,
    profileName: String?,
    profileNickname: String?,
    profileAvatar: String?,
  ) -> T): Query<T> = Query(-1607829560, arrayOf("DbDiscussionTopic", "DbProfile"), driver,
      "Discussion.sq", "selectAllTopics", """
      |SELECT
      |    t.id, t.userId, t.title, t.content, t.imageUrl, t.localPath, t.isPublic, t.createdAt, t.updatedAt, t.authorName, t.authorAvatarUrl, t.commentCount, t.syncStatus, t.reactionsJson, t.participantsJson,
      |    p.fullName AS profileName,
      |    p.nickname AS profileNickname,
      |    p.avatarUrl AS profileAvatar
      |FROM DbDiscussionTopic t
      |LEFT JOIN DbProfile p ON t.userId = p.id
      |ORDER BY t.createdAt DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)
    )
  }

  /**
   * Default form: passes the SelectAllTopics constructor as the mapper, so each row's 18 values
   * land in the fields in column order.
   */
  public fun selectAllTopics(): Query<SelectAllTopics> = selectAllTopics { id, userId, title,
      content, imageUrl, localPath, isPublic, createdAt, updatedAt, authorName, authorAvatarUrl,
      commentCount, syncStatus, reactionsJson, participantsJson, profileName, profileNickname,
      profileAvatar ->
    SelectAllTopics(
      id,
      userId,
      title,
      content,
      imageUrl,
      localPath,
      isPublic,
      createdAt,
      updatedAt,
      authorName,
      authorAvatarUrl,
      commentCount,
      syncStatus,
      reactionsJson,
      participantsJson,
      profileName,
      profileNickname,
      profileAvatar
    )
  }

  /**
   * Same 18 columns and the same cursor mapping as selectAllTopics, filtered by id inside
   * SelectTopicByIdQuery; nothing runs until the returned Query is executed, and an id with no row
   * gives an empty result rather than an error.
   */
  public fun <T : Any> selectTopicById(id: String, mapper: (
    id: String,
    userId: String,
    title: String,
    content: String,
    imageUrl: String?,
    localPath: String?,
    isPublic: Long,
    createdAt: String,
    updatedAt: Long,
    authorName: String?,
    authorAvatarUrl: String?,
    commentCount: Long,
    syncStatus: String,
    reactionsJson: String?,
    participantsJson: String?,
    profileName: String?,
    profileNickname: String?,
    profileAvatar: String?,
  ) -> T): Query<T> = SelectTopicByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)
    )
  }

  /**
   * The lambda names its first argument id_ so that it does not shadow this method's id parameter.
   */
  public fun selectTopicById(id: String): Query<SelectTopicById> = selectTopicById(id) { id_,
      userId, title, content, imageUrl, localPath, isPublic, createdAt, updatedAt, authorName,
      authorAvatarUrl, commentCount, syncStatus, reactionsJson, participantsJson, profileName,
      profileNickname, profileAvatar ->
    SelectTopicById(
      id_,
      userId,
      title,
      content,
      imageUrl,
      localPath,
      isPublic,
      createdAt,
      updatedAt,
      authorName,
      authorAvatarUrl,
      commentCount,
      syncStatus,
      reactionsJson,
      participantsJson,
      profileName,
      profileNickname,
      profileAvatar
    )
  }

  /**
   * Topics whose syncStatus is any string other than the literal SYNCED, including values this
   * class never writes itself. No ORDER BY is given, so row order is whatever SQLite returns. The
   * table-name array matches the one for selectAllTopics, so both re-run on the same writes.
   */
  public fun <T : Any> selectPendingSync(mapper: (
    id: String,
    userId: String,
    title: String,
    content: String,
    imageUrl: String?,
    localPath: String?,
    isPublic: Long,
    createdAt: String,
    updatedAt: Long,
    authorName: String?,
    authorAvatarUrl: String?,
    commentCount: Long,
    syncStatus: String,
    reactionsJson: String?,
    participantsJson: String?,
    profileName: String?,
    profileNickname: String?,
    profileAvatar: String?,
  ) -> T): Query<T> = Query(-1334227531, arrayOf("DbDiscussionTopic", "DbProfile"), driver,
      "Discussion.sq", "selectPendingSync", """
      |SELECT
      |    t.id, t.userId, t.title, t.content, t.imageUrl, t.localPath, t.isPublic, t.createdAt, t.updatedAt, t.authorName, t.authorAvatarUrl, t.commentCount, t.syncStatus, t.reactionsJson, t.participantsJson,
      |    p.fullName AS profileName,
      |    p.nickname AS profileNickname,
      |    p.avatarUrl AS profileAvatar
      |FROM DbDiscussionTopic t
      |LEFT JOIN DbProfile p ON t.userId = p.id
      |WHERE t.syncStatus != 'SYNCED'
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)
    )
  }

  /**
   * Wraps each pending row in SelectPendingSync, whose constructor takes the same arguments in the
   * same order as SelectAllTopics.
   */
  public fun selectPendingSync(): Query<SelectPendingSync> = selectPendingSync { id, userId, title,
      content, imageUrl, localPath, isPublic, createdAt, updatedAt, authorName, authorAvatarUrl,
      commentCount, syncStatus, reactionsJson, participantsJson, profileName, profileNickname,
      profileAvatar ->
    SelectPendingSync(
      id,
      userId,
      title,
      content,
      imageUrl,
      localPath,
      isPublic,
      createdAt,
      updatedAt,
      authorName,
      authorAvatarUrl,
      commentCount,
      syncStatus,
      reactionsJson,
      participantsJson,
      profileName,
      profileNickname,
      profileAvatar
    )
  }

  /**
   * Comments for one topic, oldest first, unlike selectAllComments, which is newest first. A
   * comment row has 12 own columns at positions 0 to 11 and the three profile columns at 12 to 14;
   * updatedAt here is a non-null String, while topics read updatedAt as a Long, so topic and
   * comment mappers cannot be swapped.
   */
  public fun <T : Any> selectCommentsForTopic(topicId: String, mapper: (
    id: String,
    topicId: String,
    userId: String,
    content: String,
    imageUrl: String?,
    localPath: String?,
    createdAt: String,
    updatedAt: String,
    authorName: String?,
    authorAvatarUrl: String?,
    syncStatus: String,
    reactionsJson: String?,
    profileName: String?,
    profileNickname: String?,
    profileAvatar: String?,
  ) -> T): Query<T> = SelectCommentsForTopicQuery(topicId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)
    )
  }

  /**
   * topicId_ keeps the method's topicId argument from being shadowed inside the lambda.
   */
  public fun selectCommentsForTopic(topicId: String): Query<SelectCommentsForTopic> =
      selectCommentsForTopic(topicId) { id, topicId_, userId, content, imageUrl, localPath,
      createdAt, updatedAt, authorName, authorAvatarUrl, syncStatus, reactionsJson, profileName,
      profileNickname, profileAvatar ->
    SelectCommentsForTopic(
      id,
      topicId_,
      userId,
      content,
      imageUrl,
      localPath,
      createdAt,
      updatedAt,
      authorName,
      authorAvatarUrl,
      syncStatus,
      reactionsJson,
      profileName,
      profileNickname,
      profileAvatar
    )
  }

  /**
   * Every comment across all topics, newest first by createdAt. It is registered on
   * DbDiscussionComment and DbProfile, so a notifyQueries for either table re-runs it; profile
   * columns come back null where no DbProfile row has the comment's userId.
   */
  public fun <T : Any> selectAllComments(mapper: (
    id: String,
    topicId: String,
    userId: String,
    content: String,
    imageUrl: String?,
    localPath: String?,
    createdAt: String,
    updatedAt: String,
    authorName: String?,
    authorAvatarUrl: String?,
    syncStatus: String,
    reactionsJson: String?,
    profileName: String?,
    profileNickname: String?,
    profileAvatar: String?,
  ) -> T): Query<T> = Query(1418879896, arrayOf("DbDiscussionComment", "DbProfile"), driver,
      "Discussion.sq", "selectAllComments", """
      |SELECT
      |    c.id, c.topicId, c.userId, c.content, c.imageUrl, c.localPath, c.createdAt, c.updatedAt, c.authorName, c.authorAvatarUrl, c.syncStatus, c.reactionsJson,
      |    p.fullName AS profileName,
      |    p.nickname AS profileNickname,
      |    p.avatarUrl AS profileAvatar
      |FROM DbDiscussionComment c
      |LEFT JOIN DbProfile p ON c.userId = p.id
      |ORDER BY c.createdAt DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)
    )
  }

  /**
   * Builds SelectAllComments from the 15 mapped values in column order.
   */
  public fun selectAllComments(): Query<SelectAllComments> = selectAllComments { id, topicId,
      userId, content, imageUrl, localPath, createdAt, updatedAt, authorName, authorAvatarUrl,
      syncStatus, reactionsJson, profileName, profileNickname, profileAvatar ->
    SelectAllComments(
      id,
      topicId,
      userId,
      content,
      imageUrl,
      localPath,
      createdAt,
      updatedAt,
      authorName,
      authorAvatarUrl,
      syncStatus,
      reactionsJson,
      profileName,
      profileNickname,
      profileAvatar
    )
  }

  /**
   * Comments still to be synced: the same filter as selectPendingSync but on DbDiscussionComment,
   * also with no ordering. Within this class, updateCommentSyncStatus or a replacing insertComment
   * are the writes that can move a comment into or out of this result.
   */
  public fun <T : Any> selectPendingCommentsSync(mapper: (
    id: String,
    topicId: String,
    userId: String,
    content: String,
    imageUrl: String?,
    localPath: String?,
    createdAt: String,
    updatedAt: String,
    authorName: String?,
    authorAvatarUrl: String?,
    syncStatus: String,
    reactionsJson: String?,
    profileName: String?,
    profileNickname: String?,
    profileAvatar: String?,
  ) -> T): Query<T> = Query(-1630876727, arrayOf("DbDiscussionComment", "DbProfile"), driver,
      "Discussion.sq", "selectPendingCommentsSync", """
      |SELECT
      |    c.id, c.topicId, c.userId, c.content, c.imageUrl, c.localPath, c.createdAt, c.updatedAt, c.authorName, c.authorAvatarUrl, c.syncStatus, c.reactionsJson,
      |    p.fullName AS profileName,
      |    p.nickname AS profileNickname,
      |    p.avatarUrl AS profileAvatar
      |FROM DbDiscussionComment c
      |LEFT JOIN DbProfile p ON c.userId = p.id
      |WHERE c.syncStatus != 'SYNCED'
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)
    )
  }

  /**
   * Default form building SelectPendingCommentsSync with the same 15 arguments as the other
   * comment rows.
   */
  public fun selectPendingCommentsSync(): Query<SelectPendingCommentsSync> =
      selectPendingCommentsSync { id, topicId, userId, content, imageUrl, localPath, createdAt,
      updatedAt, authorName, authorAvatarUrl, syncStatus, reactionsJson, profileName, profileNickname,
      profileAvatar ->
    SelectPendingCommentsSync(
      id,
      topicId,
      userId,
      content,
      imageUrl,
      localPath,
      createdAt,
      updatedAt,
      authorName,
      authorAvatarUrl,
      syncStatus,
      reactionsJson,
      profileName,
      profileNickname,
      profileAvatar
    )
  }

  /**
   * Single-comment lookup through SelectCommentByIdQuery; an id with no row yields an empty
   * result.
   */
  public fun <T : Any> selectCommentById(id: String, mapper: (
    id: String,
    topicId: String,
    userId: String,
    content: String,
    imageUrl: String?,
    localPath: String?,
    createdAt: String,
    updatedAt: String,
    authorName: String?,
    authorAvatarUrl: String?,
    syncStatus: String,
    reactionsJson: String?,
    profileName: String?,
    profileNickname: String?,
    profileAvatar: String?,
  ) -> T): Query<T> = SelectCommentByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)
    )
  }

  /**
   * id_ keeps the outer id parameter visible while the row class is built from the 15 columns.
   */
  public fun selectCommentById(id: String): Query<SelectCommentById> = selectCommentById(id) { id_,
      topicId, userId, content, imageUrl, localPath, createdAt, updatedAt, authorName,
      authorAvatarUrl, syncStatus, reactionsJson, profileName, profileNickname, profileAvatar ->
    SelectCommentById(
      id_,
      topicId,
      userId,
      content,
      imageUrl,
      localPath,
      createdAt,
      updatedAt,
      authorName,
      authorAvatarUrl,
      syncStatus,
      reactionsJson,
      profileName,
      profileNickname,
      profileAvatar
    )
  }

  /**
   * COUNT(*) always returns exactly one row, so getLong(0)!! is non-null even for a topicId with
   * no comments, which gives 0. This counts live comment rows and is computed apart from the
   * stored commentCount column that incrementCommentCount and updateCommentCount change.
   */
  public fun countCommentsForTopic(topicId: String): Query<Long> =
      CountCommentsForTopicQuery(topicId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes a whole topic row; the 15 arguments are bound in the order of the column list, so
   * reordering either side stores values in the wrong columns without any error whenever the types
   * match.
   */
  public fun insertTopic(
    id: String,
    userId: String,
    title: String,
    content: String,
    imageUrl: String?,
    localPath: String?,
    isPublic: Long,
    createdAt: String,
    updatedAt: Long,
    authorName: String?,
    authorAvatarUrl: String?,
    commentCount: Long,
    syncStatus: String,
    reactionsJson: String?,
    participantsJson: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE means that if the new row conflicts on a primary key or unique constraint,
    // SQLite deletes the old row and inserts this one, so every column is overwritten,
    // commentCount and syncStatus included; values to keep must be passed again. The trailing 15
    // is the bound parameter count and must match the number of placeholders.
    val result = driver.execute(-541569867, """
        |INSERT OR REPLACE INTO DbDiscussionTopic(id, userId, title, content, imageUrl, localPath, isPublic, createdAt, updatedAt, authorName, authorAvatarUrl, commentCount, syncStatus, reactionsJson, participantsJson)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          // Binding indices start at 0 and advance once per call, so the first placeholder gets id
          // at index 0 and participantsJson gets index 14.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, userId)
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, content)
          // Nullable arguments such as imageUrl are bound as SQL NULL when null.
          bindString(parameterIndex++, imageUrl)
          bindString(parameterIndex++, localPath)
          bindLong(parameterIndex++, isPublic)
          bindString(parameterIndex++, createdAt)
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, authorName)
          bindString(parameterIndex++, authorAvatarUrl)
          bindLong(parameterIndex++, commentCount)
          bindString(parameterIndex++, syncStatus)
          bindString(parameterIndex++, reactionsJson)
          bindString(parameterIndex++, participantsJson)
        }
    // Only DbDiscussionTopic is announced, so the topic reads, which all listen on that table,
    // re-run, while comment reads and the comment count do not.
    notifyQueries(-541569867) { emit ->
      emit("DbDiscussionTopic")
    }
    return result
  }

  public fun insertComment(
    id: String,
    topicId: String,
    userId: String,
    content: String,
    imageUrl: String?,
    localPath: String?,
    createdAt: String,
    updatedAt: String,
    authorName: String?,
    authorAvatarUrl: String?,
    syncStatus: String,
    reactionsJson: String?,
  ): QueryResult<Long> {
    // Same replace behaviour as insertTopic, for DbDiscussionComment with 12 parameters. This
    // statement leaves the parent topic's stored commentCount unchanged.
    val result = driver.execute(1332061285, """
        |INSERT OR REPLACE INTO DbDiscussionComment(id, topicId, userId, content, imageUrl, localPath, createdAt, updatedAt, authorName, authorAvatarUrl, syncStatus, reactionsJson)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          // Index 0 is the comment id and index 11 is reactionsJson, matching the column list left
          // to right.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, topicId)
          bindString(parameterIndex++, userId)
          bindString(parameterIndex++, content)
          bindString(parameterIndex++, imageUrl)
          bindString(parameterIndex++, localPath)
          bindString(parameterIndex++, createdAt)
          bindString(parameterIndex++, updatedAt)
          bindString(parameterIndex++, authorName)
          bindString(parameterIndex++, authorAvatarUrl)
          bindString(parameterIndex++, syncStatus)
          bindString(parameterIndex++, reactionsJson)
        }
    // Announces DbDiscussionComment, which reaches comment lists, single-comment reads and
    // countCommentsForTopic, since all of them listen on that table.
    notifyQueries(1332061285) { emit ->
      emit("DbDiscussionComment")
    }
    return result
  }

  /**
   * Parameter order is syncStatus first, then id, following the SQL text;
   * updateCommentSyncStatus("SYNCED", commentId) marks one comment, while swapped arguments would
   * look for a comment whose id is SYNCED and change nothing. Unlike updateTopicSyncStatus, it
   * leaves updatedAt as it is.
   */
  public fun updateCommentSyncStatus(syncStatus: String, id: String): QueryResult<Long> {
    val result = driver.execute(-1934514014,
        """UPDATE DbDiscussionComment SET syncStatus = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, syncStatus)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1934514014) { emit ->
      emit("DbDiscussionComment")
    }
    return result
  }

  /**
   * Removes only the topic row; the statement names no other table and notifies only
   * DbDiscussionTopic listeners, so comment queries are not re-run by it.
   */
  public fun deleteTopic(id: String): QueryResult<Long> {
    val result = driver.execute(-1560243965,
        """DELETE FROM DbDiscussionTopic WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1560243965) { emit ->
      emit("DbDiscussionTopic")
    }
    return result
  }

  /**
   * Sets the status and updatedAt in one statement, so a listener never sees one changed without
   * the other; updatedAt is bound as a Long, matching how topic reads return it.
   */
  public fun updateTopicSyncStatus(
    syncStatus: String,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1771333874,
        """UPDATE DbDiscussionTopic SET syncStatus = ?, updatedAt = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, syncStatus)
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
        }
    notifyQueries(1771333874) { emit ->
      emit("DbDiscussionTopic")
    }
    return result
  }

  /**
   * An id with no matching row changes nothing and raises no error.
   */
  public fun deleteCommentById(id: String): QueryResult<Long> {
    val result = driver.execute(-1798435931,
        """DELETE FROM DbDiscussionComment WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1798435931) { emit ->
      emit("DbDiscussionComment")
    }
    return result
  }

  /**
   * Deletes every comment whose topicId matches; the topic row and its stored commentCount stay as
   * they were.
   */
  public fun deleteCommentsForTopic(topicId: String): QueryResult<Long> {
    val result = driver.execute(-1057864794,
        """DELETE FROM DbDiscussionComment WHERE topicId = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, topicId)
        }
    notifyQueries(-1057864794) { emit ->
      emit("DbDiscussionComment")
    }
    return result
  }

  /**
   * Empties DbDiscussionTopic; with no placeholders the parameter count is 0 and no binder lambda
   * is passed.
   */
  public fun deleteAllTopics(): QueryResult<Long> {
    val result = driver.execute(-281969671, """DELETE FROM DbDiscussionTopic""", 0)
    notifyQueries(-281969671) { emit ->
      emit("DbDiscussionTopic")
    }
    return result
  }

  /**
   * Empties DbDiscussionComment the same way, notifying only comment listeners.
   */
  public fun deleteAllComments(): QueryResult<Long> {
    val result = driver.execute(-35053687, """DELETE FROM DbDiscussionComment""", 0)
    notifyQueries(-35053687) { emit ->
      emit("DbDiscussionComment")
    }
    return result
  }

  /**
   * Matches by userId rather than id, so every topic of that user gets the new authorName and
   * authorAvatarUrl at once. Passing null clears both; the joined profile columns then carry the
   * only author data a read returns for those rows, and they are null as well when no DbProfile
   * row exists.
   */
  public fun updateTopicAuthor(
    authorName: String?,
    authorAvatarUrl: String?,
    userId: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1794220400,
        """UPDATE DbDiscussionTopic SET authorName = ?, authorAvatarUrl = ? WHERE userId = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, authorName)
          bindString(parameterIndex++, authorAvatarUrl)
          bindString(parameterIndex++, userId)
        }
    notifyQueries(-1794220400) { emit ->
      emit("DbDiscussionTopic")
    }
    return result
  }

  /**
   * Same per-user update for comments; topics and comments need two calls, because each statement
   * writes one table.
   */
  public fun updateCommentAuthor(
    authorName: String?,
    authorAvatarUrl: String?,
    userId: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1499531712,
        """UPDATE DbDiscussionComment SET authorName = ?, authorAvatarUrl = ? WHERE userId = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, authorName)
          bindString(parameterIndex++, authorAvatarUrl)
          bindString(parameterIndex++, userId)
        }
    notifyQueries(-1499531712) { emit ->
      emit("DbDiscussionComment")
    }
    return result
  }

  /**
   * Adds one inside SQL rather than reading the value and writing it back, so two increments
   * cannot overwrite each other with a stale read. For example, a count of 4 becomes 5; an id with
   * no row changes nothing.
   */
  public fun incrementCommentCount(id: String): QueryResult<Long> {
    val result = driver.execute(-323089666,
        """UPDATE DbDiscussionTopic SET commentCount = commentCount + 1 WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(-323089666) { emit ->
      emit("DbDiscussionTopic")
    }
    return result
  }

  /**
   * Overwrites the counter with an absolute value, such as a result of countCommentsForTopic,
   * replacing whatever incrementCommentCount had added.
   */
  public fun updateCommentCount(commentCount: Long, id: String): QueryResult<Long> {
    val result = driver.execute(368939450,
        """UPDATE DbDiscussionTopic SET commentCount = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, commentCount)
          bindString(parameterIndex++, id)
        }
    notifyQueries(368939450) { emit ->
      emit("DbDiscussionTopic")
    }
    return result
  }

  /**
   * Parameterised topic-by-id read. Listeners are attached on the driver for DbDiscussionTopic and
   * DbProfile, the tables its SQL reads, so a notifyQueries for either table reaches them.
   */
  private inner class SelectTopicByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * addListener and removeListener must name the same tables, or a removed listener would stay
     * registered on a table and keep being called.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DbDiscussionTopic", "DbProfile", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbDiscussionTopic", "DbProfile", listener = listener)
    }

    /**
     * Runs on each execution of the query, binding the captured id; the integer identifies the
     * statement to the driver, and the trailing 1 is the parameter count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-812440764, """
    |SELECT
    |    t.id, t.userId, t.title, t.content, t.imageUrl, t.localPath, t.isPublic, t.createdAt, t.updatedAt, t.authorName, t.authorAvatarUrl, t.commentCount, t.syncStatus, t.reactionsJson, t.participantsJson,
    |    p.fullName AS profileName,
    |    p.nickname AS profileNickname,
    |    p.avatarUrl AS profileAvatar
    |FROM DbDiscussionTopic t
    |LEFT JOIN DbProfile p ON t.userId = p.id
    |WHERE t.id = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    /**
     * Identifies the query by file and label, the same pair the parameterless Query calls pass.
     */
    override fun toString(): String = "Discussion.sq:selectTopicById"
  }

  /**
   * Listens on DbDiscussionComment and DbProfile only; its SQL reads no topic table, so topic
   * writes do not re-run it.
   */
  private inner class SelectCommentsForTopicQuery<out T : Any>(
    public val topicId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbDiscussionComment", "DbProfile", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbDiscussionComment", "DbProfile", listener = listener)
    }

    /**
     * ASC gives oldest first, the reverse of selectAllComments, and the captured topicId is bound
     * as the single parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1326199031, """
    |SELECT
    |    c.id, c.topicId, c.userId, c.content, c.imageUrl, c.localPath, c.createdAt, c.updatedAt, c.authorName, c.authorAvatarUrl, c.syncStatus, c.reactionsJson,
    |    p.fullName AS profileName,
    |    p.nickname AS profileNickname,
    |    p.avatarUrl AS profileAvatar
    |FROM DbDiscussionComment c
    |LEFT JOIN DbProfile p ON c.userId = p.id
    |WHERE c.topicId = ?
    |ORDER BY c.createdAt ASC
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, topicId)
    }

    override fun toString(): String = "Discussion.sq:selectCommentsForTopic"
  }

  /**
   * Same listener tables as SelectCommentsForTopicQuery, but filtered on the comment id instead of
   * the topicId.
   */
  private inner class SelectCommentByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbDiscussionComment", "DbProfile", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbDiscussionComment", "DbProfile", listener = listener)
    }

    /**
     * The SQL matches selectAllComments apart from the WHERE clause, so the cursor positions used
     * by selectCommentById line up with it.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-344502348, """
    |SELECT
    |    c.id, c.topicId, c.userId, c.content, c.imageUrl, c.localPath, c.createdAt, c.updatedAt, c.authorName, c.authorAvatarUrl, c.syncStatus, c.reactionsJson,
    |    p.fullName AS profileName,
    |    p.nickname AS profileNickname,
    |    p.avatarUrl AS profileAvatar
    |FROM DbDiscussionComment c
    |LEFT JOIN DbProfile p ON c.userId = p.id
    |WHERE c.id = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Discussion.sq:selectCommentById"
  }

  /**
   * Listens only on DbDiscussionComment, because the count reads no other table; profile writes
   * cannot change its result.
   */
  private inner class CountCommentsForTopicQuery<out T : Any>(
    public val topicId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbDiscussionComment", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbDiscussionComment", listener = listener)
    }

    /**
     * The mapper from countCommentsForTopic reads column 0 of the single COUNT(*) row produced
     * here.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-166080728,
        """SELECT COUNT(*) FROM DbDiscussionComment WHERE topicId = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, topicId)
    }

    override fun toString(): String = "Discussion.sq:countCommentsForTopic"
  }
}
