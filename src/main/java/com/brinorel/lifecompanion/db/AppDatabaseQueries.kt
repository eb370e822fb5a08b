/*
 * Gives typed access to a SQLite database through a SqlDriver, covering six tables: DbProfile,
 * DbForumPost, DbChatConnection, DbChatMessage, DbCountryCode and DbSocialSeen. Each read method
 * builds a lazy Query that runs only when the caller executes or observes it. The generic form of
 * each read hands the row's columns, in SELECT order, to a caller-supplied mapper, and the
 * convenience form maps them into a row type. Reads that take arguments use private inner Query
 * classes; these bind the arguments and register listeners on the tables they read. Each write
 * runs driver.execute and then calls notifyQueries with the tables it touched, so listening
 * queries on those tables re-run.
 */
package com.brinorel.lifecompanion.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, which supplies notifyQueries and lets callers group several of these
 * statements in one transaction; listener notifications raised inside a transaction are handled by
 * that base class.
 */
class AppDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds the single-id profile lookup and passes column values to the mapper by cursor index
   * 0..7, in SELECT order. Columns 0, 5, 6 and 7 are unwrapped with !!, so a stored NULL in id,
   * language, defaultCurrency or holidayCountries throws while mapping that row. When no row has
   * the id, the result is empty, for example null from executeAsOneOrNull.
   */
  public fun <T : Any> selectProfile(id: String, mapper: (
    id: String,
    fullName: String?,
    nickname: String?,
    email: String?,
    avatarUrl: String?,
    language: String,
    defaultCurrency: String,
    holidayCountries: String,
  ) -> T): Query<T> = SelectProfileQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  /**
   * Maps each profile row into DbProfile. The lambda parameter is named id_ so that it does not
   * shadow the outer id argument.
   */
  public fun selectProfile(id: String): Query<DbProfile> = selectProfile(id) { id_, fullName,
      nickname, email, avatarUrl, language, defaultCurrency, holidayCountries ->
    DbProfile(
      id_,
      fullName,
      nickname,
      email,
      avatarUrl,
      language,
      defaultCurrency,
      holidayCountries
    )
  }

  /**
   * Returns every forum post, newest timestamp first, with the author's current profile fields
   * attached through a LEFT JOIN. A post whose authorId has no DbProfile row is still returned,
   * with profileName, profileNickname and profileAvatar all null; the post's own stored authorName
   * and authorAvatarUrl remain. The query listens on both DbForumPost and DbProfile, so a profile
   * write also refreshes this list. The SELECT has no parameters, so the plain Query constructor
   * is used rather than an inner class.
   */
  public fun <T : Any> selectAllForumPosts(mapper: (
    id: String,
    authorId: String,
    authorName: String,
    authorAvatarUrl: String?,
    title: String,
    content: String,
    timestamp: Long,
    likes: Long,
    profileName: String?,
    profileNickname: String?,
    profileAvatar: String?,
  ) -> T): Query<T> = Query(-1119897416, arrayOf("DbForumPost", "DbProfile"), driver,
      "AppDatabase.sq", "selectAllForumPosts",
      """
  |SELECT
  |    f.id, f.authorId, f.authorName, f.authorAvatarUrl, f.title, f.content, f.timestamp, f.likes,
  |    p.fullName AS profileName,
  |    p.nickname AS profileNickname,
  |    p.avatarUrl AS profileAvatar
  |FROM DbForumPost f
  |LEFT JOIN DbProfile p ON f.authorId = p.id
  |ORDER BY f.timestamp DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)
    )
  }

  /**
   * Wraps each joined row in SelectAllForumPosts, keeping the post's stored author fields and the
   * joined profile fields side by side so callers can choose which to show.
   */
  public fun selectAllForumPosts(): Query<SelectAllForumPosts> = selectAllForumPosts { id,
      authorId, authorName, authorAvatarUrl, title, content, timestamp, likes, profileName,
      profileNickname, profileAvatar ->
    SelectAllForumPosts(
      id,
      authorId,
      authorName,
      authorAvatarUrl,
      title,
      content,
      timestamp,
      likes,
      profileName,
      profileNickname,
      profileAvatar
    )
  }

  /**
   * Looks up one connection by id. The bound parameter is why it goes through
   * SelectConnectionByIdQuery rather than a plain Query. Every column is unwrapped with !!, so a
   * NULL in any of them throws while mapping.
   */
  public fun <T : Any> selectConnectionById(id: String, mapper: (
    id: String,
    requesterId: String,
    recipientId: String,
    status: String,
    updatedAt: Long,
    syncStatus: String,
  ) -> T): Query<T> = SelectConnectionByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  public fun selectConnectionById(id: String): Query<DbChatConnection> =
      selectConnectionById(id) { id_, requesterId, recipientId, status, updatedAt, syncStatus ->
    DbChatConnection(
      id_,
      requesterId,
      recipientId,
      status,
      updatedAt,
      syncStatus
    )
  }

  /**
   * Lists every connection with no ORDER BY, so row order is whatever SQLite returns and callers
   * should not rely on it.
   */
  public fun <T : Any> selectAllConnections(mapper: (
    id: String,
    requesterId: String,
    recipientId: String,
    status: String,
    updatedAt: Long,
    syncStatus: String,
  ) -> T): Query<T> = Query(2102091919, arrayOf("DbChatConnection"), driver, "AppDatabase.sq",
      "selectAllConnections",
      """SELECT DbChatConnection.id, DbChatConnection.requesterId, DbChatConnection.recipientId, DbChatConnection.status, DbChatConnection.updatedAt, DbChatConnection.syncStatus FROM DbChatConnection""") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  public fun selectAllConnections(): Query<DbChatConnection> = selectAllConnections { id,
      requesterId, recipientId, status, updatedAt, syncStatus ->
    DbChatConnection(
      id,
      requesterId,
      recipientId,
      status,
      updatedAt,
      syncStatus
    )
  }

  /**
   * Returns connections where the user appears on either side, as requester or as recipient. The
   * user id is bound to both placeholders in SelectAllConnectionsForUserQuery.
   */
  public fun <T : Any> selectAllConnectionsForUser(userId: String, mapper: (
    id: String,
    requesterId: String,
    recipientId: String,
    status: String,
    updatedAt: Long,
    syncStatus: String,
  ) -> T): Query<T> = SelectAllConnectionsForUserQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  public fun selectAllConnectionsForUser(userId: String): Query<DbChatConnection> =
      selectAllConnectionsForUser(userId) { id, requesterId, recipientId, status, updatedAt,
      syncStatus ->
    DbChatConnection(
      id,
      requesterId,
      recipientId,
      status,
      updatedAt,
      syncStatus
    )
  }

  /**
   * isRead arrives as a Long because the column is read with getLong. imageUrl and localPath are
   * the only nullable columns; the other seven are unwrapped with !!.
   */
  public fun <T : Any> selectMessageById(id: String, mapper: (
    id: String,
    senderId: String,
    receiverId: String,
    message: String,
    isRead: Long,
    imageUrl: String?,
    localPath: String?,
    timestamp: Long,
    syncStatus: String,
  ) -> T): Query<T> = SelectMessageByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!
    )
  }

  public fun selectMessageById(id: String): Query<DbChatMessage> = selectMessageById(id) { id_,
      senderId, receiverId, message, isRead, imageUrl, localPath, timestamp, syncStatus ->
    DbChatMessage(
      id_,
      senderId,
      receiverId,
      message,
      isRead,
      imageUrl,
      localPath,
      timestamp,
      syncStatus
    )
  }

  /**
   * Reads every message in the table, unordered, and notifies on any DbChatMessage write.
   */
  public fun <T : Any> selectAllMessages(mapper: (
    id: String,
    senderId: String,
    receiverId: String,
    message: String,
    isRead: Long,
    imageUrl: String?,
    localPath: String?,
    timestamp: Long,
    syncStatus: String,
  ) -> T): Query<T> = Query(-1021028270, arrayOf("DbChatMessage"), driver, "AppDatabase.sq",
      "selectAllMessages",
      """SELECT DbChatMessage.id, DbChatMessage.senderId, DbChatMessage.receiverId, DbChatMessage.message, DbChatMessage.isRead, DbChatMessage.imageUrl, DbChatMessage.localPath, DbChatMessage.timestamp, DbChatMessage.syncStatus FROM DbChatMessage""") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!
    )
  }

  public fun selectAllMessages(): Query<DbChatMessage> = selectAllMessages { id, senderId,
      receiverId, message, isRead, imageUrl, localPath, timestamp, syncStatus ->
    DbChatMessage(
      id,
      senderId,
      receiverId,
      message,
      isRead,
      imageUrl,
      localPath,
      timestamp,
      syncStatus
    )
  }

  /**
   * Returns messages the user sent or received, with no ordering. The user id fills both
   * placeholders.
   */
  public fun <T : Any> selectAllMessagesForUser(userId: String, mapper: (
    id: String,
    senderId: String,
    receiverId: String,
    message: String,
    isRead: Long,
    imageUrl: String?,
    localPath: String?,
    timestamp: Long,
    syncStatus: String,
  ) -> T): Query<T> = SelectAllMessagesForUserQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!
    )
  }

  public fun selectAllMessagesForUser(userId: String): Query<DbChatMessage> =
      selectAllMessagesForUser(userId) { id, senderId, receiverId, message, isRead, imageUrl,
      localPath, timestamp, syncStatus ->
    DbChatMessage(
      id,
      senderId,
      receiverId,
      message,
      isRead,
      imageUrl,
      localPath,
      timestamp,
      syncStatus
    )
  }

  /**
   * Returns the whole two-way conversation between id1 and id2, oldest first. Swapping the two ids
   * yields the same rows, because both directions are matched. Messages with equal timestamps have
   * no defined relative order.
   */
  public fun <T : Any> selectMessagesBetween(
    id1: String,
    id2: String,
    mapper: (
      id: String,
      senderId: String,
      receiverId: String,
      message: String,
      isRead: Long,
      imageUrl: String?,
      localPath: String?,
      timestamp: Long,
      syncStatus: String,
    ) -> T
  ): Query<T> = SelectMessagesBetweenQuery(id1, id2) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!
    )
  }

  public fun selectMessagesBetween(id1: String, id2: String): Query<DbChatMessage> =
      selectMessagesBetween(id1, id2) { id, senderId, receiverId, message, isRead, imageUrl,
      localPath, timestamp, syncStatus ->
    DbChatMessage(
      id,
      senderId,
      receiverId,
      message,
      isRead,
      imageUrl,
      localPath,
      timestamp,
      syncStatus
    )
  }

  /**
   * Same filter as selectMessagesBetween, but ordered newest first with LIMIT 1, so the result
   * holds zero rows for an empty conversation and otherwise exactly one.
   */
  public fun <T : Any> selectLastMessageBetween(
    id1: String,
    id2: String,
    mapper: (
      id: String,
      senderId: String,
      receiverId: String,
      message: String,
      isRead: Long,
      imageUrl: String?,
      localPath: String?,
      timestamp: Long,
      syncStatus: String,
    ) -> T
  ): Query<T> = SelectLastMessageBetweenQuery(id1, id2) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!
    )
  }

  public fun selectLastMessageBetween(id1: String, id2: String): Query<DbChatMessage> =
      selectLastMessageBetween(id1, id2) { id, senderId, receiverId, message, isRead, imageUrl,
      localPath, timestamp, syncStatus ->
    DbChatMessage(
      id,
      senderId,
      receiverId,
      message,
      isRead,
      imageUrl,
      localPath,
      timestamp,
      syncStatus
    )
  }

  /**
   * Counts messages sent by otherId to userId whose timestamp is strictly after lastSeenAt; the
   * isRead column is not consulted. Example: with lastSeenAt = 1000 and incoming messages at 1000
   * and 1500, the count is 1. COUNT(*) always yields one row, 0 when nothing matches, so the !! on
   * column 0 does not see NULL.
   */
  public fun countUnreadMessages(
    lastSeenAt: Long,
    userId: String,
    otherId: String,
  ): Query<Long> = CountUnreadMessagesQuery(lastSeenAt, userId, otherId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists country codes sorted by English name ascending. The French and Chinese names may be
   * null; code and nameEn are unwrapped with !!.
   */
  public fun <T : Any> selectAllCountryCodes(mapper: (
    code: String,
    nameEn: String,
    nameFr: String?,
    nameZh: String?,
  ) -> T): Query<T> = Query(272792118, arrayOf("DbCountryCode"), driver, "AppDatabase.sq",
      "selectAllCountryCodes",
      """SELECT code, nameEn, nameFr, nameZh FROM DbCountryCode ORDER BY nameEn ASC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  /**
   * Maps each country row into DbCountryCode in column order.
   */
  public fun selectAllCountryCodes(): Query<DbCountryCode> = selectAllCountryCodes { code, nameEn,
      nameFr, nameZh ->
    DbCountryCode(
      code,
      nameEn,
      nameFr,
      nameZh
    )
  }

  /**
   * Returns the stored lastSeenAt for an id, or no row if insertSocialSeen has never been called
   * for it. A NULL lastSeenAt would throw at the !!.
   */
  public fun selectSocialSeen(id: String): Query<Long> = SelectSocialSeenQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes a full profile row. Because of INSERT OR REPLACE, a row that conflicts on a uniqueness
   * constraint is deleted and rewritten whole. Nullable arguments passed as null therefore store
   * NULL rather than keeping earlier values.
   */
  public fun insertProfile(
    id: String,
    fullName: String?,
    nickname: String?,
    email: String?,
    avatarUrl: String?,
    language: String,
    defaultCurrency: String,
    holidayCountries: String,
  ): QueryResult<Long> {
    // The trailing 8 is the number of bound parameters and must match the eight placeholders in
    // VALUES.
    val result = driver.execute(-640216559,
        """INSERT OR REPLACE INTO DbProfile(id, fullName, nickname, email, avatarUrl, language, defaultCurrency, holidayCountries)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 8) {
          // Parameter indexes are zero-based and advance in the same order as the column list.
          // Reordering a bind line would store a value in the wrong column.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, fullName)
          bindString(parameterIndex++, nickname)
          bindString(parameterIndex++, email)
          bindString(parameterIndex++, avatarUrl)
          bindString(parameterIndex++, language)
          bindString(parameterIndex++, defaultCurrency)
          bindString(parameterIndex++, holidayCountries)
        }
    // Notifies every listener on DbProfile, which includes selectProfile and also
    // selectAllForumPosts through its join. The same integer identifier is passed here as to
    // driver.execute.
    notifyQueries(-640216559) { emit ->
      emit("DbProfile")
    }
    // Returns the driver's result for the statement unchanged.
    return result
  }

  /**
   * Stores the author's name and avatar on the post itself. updateForumAuthor rewrites these
   * copies when the author changes; selectAllForumPosts separately joins the live profile.
   */
  public fun insertForumPost(
    id: String,
    authorId: String,
    authorName: String,
    authorAvatarUrl: String?,
    title: String,
    content: String,
    timestamp: Long,
    likes: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1988243401,
        """INSERT OR REPLACE INTO DbForumPost(id, authorId, authorName, authorAvatarUrl, title, content, timestamp, likes)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 8) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, authorId)
          bindString(parameterIndex++, authorName)
          bindString(parameterIndex++, authorAvatarUrl)
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, content)
          bindLong(parameterIndex++, timestamp)
          bindLong(parameterIndex++, likes)
        }
    // Only DbForumPost listeners are notified, because this statement touches no other table.
    notifyQueries(1988243401) { emit ->
      emit("DbForumPost")
    }
    return result
  }

  /**
   * Upserts a connection row with INSERT OR REPLACE. All six columns are overwritten together.
   */
  public fun insertConnection(
    id: String,
    requesterId: String,
    recipientId: String,
    status: String,
    updatedAt: Long,
    syncStatus: String,
  ): QueryResult<Long> {
    val result = driver.execute(1585331574,
        """INSERT OR REPLACE INTO DbChatConnection(id, requesterId, recipientId, status, updatedAt, syncStatus)
        |VALUES (?, ?, ?, ?, ?, ?)""".trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, requesterId)
          bindString(parameterIndex++, recipientId)
          bindString(parameterIndex++, status)
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, syncStatus)
        }
    notifyQueries(1585331574) { emit ->
      emit("DbChatConnection")
    }
    return result
  }

  /**
   * Replaces the whole message row, including localPath. Re-inserting a message with localPath =
   * null therefore drops a path stored earlier. updateChatMessageFromSync avoids this by leaving
   * localPath untouched.
   */
  public fun insertChatMessage(
    id: String,
    senderId: String,
    receiverId: String,
    message: String,
    isRead: Long,
    imageUrl: String?,
    localPath: String?,
    timestamp: Long,
    syncStatus: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1193335305,
        """INSERT OR REPLACE INTO DbChatMessage(id, senderId, receiverId, message, isRead, imageUrl, localPath, timestamp, syncStatus)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, senderId)
          bindString(parameterIndex++, receiverId)
          bindString(parameterIndex++, message)
          bindLong(parameterIndex++, isRead)
          bindString(parameterIndex++, imageUrl)
          bindString(parameterIndex++, localPath)
          bindLong(parameterIndex++, timestamp)
          bindString(parameterIndex++, syncStatus)
        }
    notifyQueries(-1193335305) { emit ->
      emit("DbChatMessage")
    }
    return result
  }

  /**
   * Overwrites message, isRead, imageUrl, syncStatus and timestamp, while keeping senderId,
   * receiverId and localPath. id is the last argument because it fills the WHERE placeholder,
   * which comes after the SET placeholders. An unknown id changes no rows and inserts nothing, but
   * listeners are still notified.
   */
  public fun updateChatMessageFromSync(
    message: String,
    isRead: Long,
    imageUrl: String?,
    syncStatus: String,
    timestamp: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1402573932,
        """
        |UPDATE DbChatMessage
        |SET message = ?, isRead = ?, imageUrl = ?, syncStatus = ?, timestamp = ?
        |WHERE id = ?
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, message)
          bindLong(parameterIndex++, isRead)
          bindString(parameterIndex++, imageUrl)
          bindString(parameterIndex++, syncStatus)
          bindLong(parameterIndex++, timestamp)
          bindString(parameterIndex++, id)
        }
    notifyQueries(1402573932) { emit ->
      emit("DbChatMessage")
    }
    return result
  }

  /**
   * Changes only syncStatus for one message; the two binds follow SET then WHERE order.
   */
  public fun updateChatSyncStatus(syncStatus: String, id: String): QueryResult<Long> {
    val result = driver.execute(-920804211, """UPDATE DbChatMessage SET syncStatus = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, syncStatus)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-920804211) { emit ->
      emit("DbChatMessage")
    }
    return result
  }

  /**
   * Replaces a message's text and sync state together, leaving every other column as stored.
   */
  public fun updateChatMessageText(
    message: String,
    syncStatus: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-109530188, """UPDATE DbChatMessage SET message = ?, syncStatus = ? WHERE id = ?""",
        3) {
          var parameterIndex = 0
          bindString(parameterIndex++, message)
          bindString(parameterIndex++, syncStatus)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-109530188) { emit ->
      emit("DbChatMessage")
    }
    return result
  }

  /**
   * Sets or clears the local file path for one message; passing null stores NULL.
   */
  public fun updateMessageLocalPath(localPath: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-1858534255, """UPDATE DbChatMessage SET localPath = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, localPath)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1858534255) { emit ->
      emit("DbChatMessage")
    }
    return result
  }

  /**
   * Sets or clears the remote image URL for one message, independently of localPath.
   */
  public fun updateMessageImageUrl(imageUrl: String?, id: String): QueryResult<Long> {
    val result = driver.execute(1751717779, """UPDATE DbChatMessage SET imageUrl = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, imageUrl)
          bindString(parameterIndex++, id)
        }
    notifyQueries(1751717779) { emit ->
      emit("DbChatMessage")
    }
    return result
  }

  /**
   * Deletes one message by id. A missing id removes nothing, yet DbChatMessage listeners still
   * re-run.
   */
  public fun deleteChatMessage(id: String): QueryResult<Long> {
    val result = driver.execute(738883525, """DELETE FROM DbChatMessage WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(738883525) { emit ->
      emit("DbChatMessage")
    }
    return result
  }

  /**
   * Deletes one connection by id. Messages between the two users are left in DbChatMessage.
   */
  public fun deleteConnection(id: String): QueryResult<Long> {
    val result = driver.execute(-153454104, """DELETE FROM DbChatConnection WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(-153454104) { emit ->
      emit("DbChatConnection")
    }
    return result
  }

  /**
   * Upserts one country entry with INSERT OR REPLACE. A null nameFr or nameZh stores NULL over any
   * earlier translation.
   */
  public fun insertCountryCode(
    code: String,
    nameEn: String,
    nameFr: String?,
    nameZh: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-1301032181,
        """INSERT OR REPLACE INTO DbCountryCode(code, nameEn, nameFr, nameZh)
        |VALUES (?, ?, ?, ?)""".trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, code)
          bindString(parameterIndex++, nameEn)
          bindString(parameterIndex++, nameFr)
          bindString(parameterIndex++, nameZh)
        }
    notifyQueries(-1301032181) { emit ->
      emit("DbCountryCode")
    }
    return result
  }

  /**
   * Records when the id was last seen. INSERT OR REPLACE rewrites a conflicting row instead of
   * failing. This write does not re-run an existing countUnreadMessages query, because that query
   * listens only on DbChatMessage.
   */
  public fun insertSocialSeen(id: String, lastSeenAt: Long): QueryResult<Long> {
    val result = driver.execute(495295008,
        """INSERT OR REPLACE INTO DbSocialSeen(id, lastSeenAt) VALUES (?, ?)""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindLong(parameterIndex++, lastSeenAt)
        }
    notifyQueries(495295008) { emit ->
      emit("DbSocialSeen")
    }
    return result
  }

  /**
   * Rewrites the stored author name and avatar on every post with this authorId, possibly many
   * rows or none. A null avatar clears it on all of them.
   */
  public fun updateForumAuthor(
    authorName: String,
    authorAvatarUrl: String?,
    authorId: String,
  ): QueryResult<Long> {
    val result = driver.execute(-287919516,
        """UPDATE DbForumPost SET authorName = ?, authorAvatarUrl = ? WHERE authorId = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, authorName)
          bindString(parameterIndex++, authorAvatarUrl)
          bindString(parameterIndex++, authorId)
        }
    notifyQueries(-287919516) { emit ->
      emit("DbForumPost")
    }
    return result
  }

  /**
   * Statements with no placeholders pass a parameter count of 0 and no binder lambda. Listeners
   * are notified even if the table was already empty.
   */
  public fun deleteAllConnections(): QueryResult<Long> {
    val result = driver.execute(-1583066370, """DELETE FROM DbChatConnection""", 0)
    notifyQueries(-1583066370) { emit ->
      emit("DbChatConnection")
    }
    return result
  }

  /**
   * Clears every message row; connections and profiles are left as they are.
   */
  public fun deleteAllMessages(): QueryResult<Long> {
    val result = driver.execute(1820005443, """DELETE FROM DbChatMessage""", 0)
    notifyQueries(1820005443) { emit ->
      emit("DbChatMessage")
    }
    return result
  }

  /**
   * Clears all profiles. Because selectAllForumPosts listens on DbProfile, its rows re-run with
   * null profile fields.
   */
  public fun deleteAllProfiles(): QueryResult<Long> {
    val result = driver.execute(1279835873, """DELETE FROM DbProfile""", 0)
    notifyQueries(1279835873) { emit ->
      emit("DbProfile")
    }
    return result
  }

  /**
   * Clears all forum posts and notifies DbForumPost listeners.
   */
  public fun deleteAllForumPosts(): QueryResult<Long> {
    val result = driver.execute(1809267817, """DELETE FROM DbForumPost""", 0)
    notifyQueries(1809267817) { emit ->
      emit("DbForumPost")
    }
    return result
  }

  /**
   * Empties the country list; selectAllCountryCodes then returns no rows until it is refilled with
   * insertCountryCode.
   */
  public fun deleteAllCountryCodes(): QueryResult<Long> {
    val result = driver.execute(1997002151, """DELETE FROM DbCountryCode""", 0)
    notifyQueries(1997002151) { emit ->
      emit("DbCountryCode")
    }
    return result
  }

  /**
   * Removes every lastSeenAt record, so selectSocialSeen returns no row for any id afterward.
   */
  public fun deleteAllSocialSeen(): QueryResult<Long> {
    val result = driver.execute(798559423, """DELETE FROM DbSocialSeen""", 0)
    notifyQueries(798559423) { emit ->
      emit("DbSocialSeen")
    }
    return result
  }

  /**
   * Query for one profile, declared inner so it can use the outer driver. The id is captured at
   * construction and bound again on each execution. Listeners registered on DbProfile are notified
   * by insertProfile and deleteAllProfiles.
   */
  private inner class SelectProfileQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbProfile", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbProfile", listener = listener)
    }

    /**
     * Runs the SELECT through executeQuery with one parameter. The mapper passed here is the
     * result-producing one supplied by Query's execute helpers, not the row mapper given to the
     * constructor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(594746990,
        """SELECT DbProfile.id, DbProfile.fullName, DbProfile.nickname, DbProfile.email, DbProfile.avatarUrl, DbProfile.language, DbProfile.defaultCurrency, DbProfile.holidayCountries FROM DbProfile WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Labels the query by its .sq file and statement name, for example in logs.
     */
    override fun toString(): String = "AppDatabase.sq:selectProfile"
  }

  /**
   * Holds the connection id and listens on DbChatConnection, so any connection insert or delete
   * re-runs it.
   */
  private inner class SelectConnectionByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbChatConnection", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbChatConnection", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1954405525,
        """SELECT DbChatConnection.id, DbChatConnection.requesterId, DbChatConnection.recipientId, DbChatConnection.status, DbChatConnection.updatedAt, DbChatConnection.syncStatus FROM DbChatConnection WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "AppDatabase.sq:selectConnectionById"
  }

  /**
   * Listens on DbChatConnection. The two placeholders in its WHERE clause are both filled with the
   * same userId.
   */
  private inner class SelectAllConnectionsForUserQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbChatConnection", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbChatConnection", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1161975643,
        """SELECT DbChatConnection.id, DbChatConnection.requesterId, DbChatConnection.recipientId, DbChatConnection.status, DbChatConnection.updatedAt, DbChatConnection.syncStatus FROM DbChatConnection WHERE requesterId = ? OR recipientId = ?""",
        mapper, 2) {
      // Index 0 matches requesterId and index 1 matches recipientId; both need the value for the
      // OR to cover either side.
      bindString(0, userId)
      bindString(1, userId)
    }

    override fun toString(): String = "AppDatabase.sq:selectAllConnectionsForUser"
  }

  /**
   * Single-message lookup that listens on DbChatMessage, so every message insert, update or delete
   * triggers it, not only changes to this id.
   */
  private inner class SelectMessageByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbChatMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbChatMessage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1606410562,
        """SELECT DbChatMessage.id, DbChatMessage.senderId, DbChatMessage.receiverId, DbChatMessage.message, DbChatMessage.isRead, DbChatMessage.imageUrl, DbChatMessage.localPath, DbChatMessage.timestamp, DbChatMessage.syncStatus FROM DbChatMessage WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "AppDatabase.sq:selectMessageById"
  }

  /**
   * Filters on senderId or receiverId with the same userId bound twice, and listens on
   * DbChatMessage.
   */
  private inner class SelectAllMessagesForUserQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbChatMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbChatMessage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(347471746,
        """SELECT DbChatMessage.id, DbChatMessage.senderId, DbChatMessage.receiverId, DbChatMessage.message, DbChatMessage.isRead, DbChatMessage.imageUrl, DbChatMessage.localPath, DbChatMessage.timestamp, DbChatMessage.syncStatus FROM DbChatMessage WHERE senderId = ? OR receiverId = ?""",
        mapper, 2) {
      bindString(0, userId)
      bindString(1, userId)
    }

    override fun toString(): String = "AppDatabase.sq:selectAllMessagesForUser"
  }

  /**
   * Holds both participant ids. Any message write re-runs it, including writes to conversations
   * that do not involve these two users.
   */
  private inner class SelectMessagesBetweenQuery<out T : Any>(
    public val id1: String,
    public val id2: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbChatMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbChatMessage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-419810079,
        """
        |SELECT DbChatMessage.id, DbChatMessage.senderId, DbChatMessage.receiverId, DbChatMessage.message, DbChatMessage.isRead, DbChatMessage.imageUrl, DbChatMessage.localPath, DbChatMessage.timestamp, DbChatMessage.syncStatus FROM DbChatMessage
        |WHERE (senderId = ? AND receiverId = ?) OR (senderId = ? AND receiverId = ?)
        |ORDER BY timestamp ASC
        """.trimMargin(), mapper, 4) {
      // Bind order is id1, id2, id2, id1, matching the two parenthesised pairs. Example: with id1
      // = "a" and id2 = "b", this matches sender a to receiver b, or sender b to receiver a.
      bindString(0, id1)
      bindString(1, id2)
      bindString(2, id2)
      bindString(3, id1)
    }

    override fun toString(): String = "AppDatabase.sq:selectMessagesBetween"
  }

  /**
   * Same two-way filter as SelectMessagesBetweenQuery, with DESC order and LIMIT 1 so only the
   * newest message is read.
   */
  private inner class SelectLastMessageBetweenQuery<out T : Any>(
    public val id1: String,
    public val id2: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbChatMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbChatMessage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(121211986,
        """
        |SELECT DbChatMessage.id, DbChatMessage.senderId, DbChatMessage.receiverId, DbChatMessage.message, DbChatMessage.isRead, DbChatMessage.imageUrl, DbChatMessage.localPath, DbChatMessage.timestamp, DbChatMessage.syncStatus FROM DbChatMessage
        |WHERE (senderId = ? AND receiverId = ?) OR (senderId = ? AND receiverId = ?)
        |ORDER BY timestamp DESC
        |LIMIT 1
        """.trimMargin(), mapper, 4) {
      // Same mirrored bind order as the full conversation query. Both directions must be bound for
      // the last message of either party to be found.
      bindString(0, id1)
      bindString(1, id2)
      bindString(2, id2)
      bindString(3, id1)
    }

    override fun toString(): String = "AppDatabase.sq:selectLastMessageBetween"
  }

  /**
   * Captures lastSeenAt when the query is built and listens only on DbChatMessage. A later
   * insertSocialSeen therefore does not refresh the count; callers need a new query built with the
   * new value.
   */
  private inner class CountUnreadMessagesQuery<out T : Any>(
    public val lastSeenAt: Long,
    public val userId: String,
    public val otherId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbChatMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbChatMessage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(437291435,
        """
        |SELECT COUNT(*) FROM DbChatMessage
        |WHERE timestamp > ? AND receiverId = ? AND senderId = ?
        """.trimMargin(), mapper, 3) {
      // Bindings follow the placeholder order: timestamp threshold, then receiverId as userId,
      // then senderId as otherId. Swapping userId and otherId would count the opposite direction.
      bindLong(0, lastSeenAt)
      bindString(1, userId)
      bindString(2, otherId)
    }

    override fun toString(): String = "AppDatabase.sq:countUnreadMessages"
  }

  /**
   * Reads one lastSeenAt value and listens on DbSocialSeen, so insertSocialSeen and
   * deleteAllSocialSeen re-run it.
   */
  private inner class SelectSocialSeenQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbSocialSeen", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbSocialSeen", listener = listener)
    }

    /**
     * Selects only the lastSeenAt column, which is why the public mapper reads index 0 with
     * getLong.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(604525731,
        """SELECT lastSeenAt FROM DbSocialSeen WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "AppDatabase.sq:selectSocialSeen"
  }
}
