/*
 * Keeps password entries per user in the DbPasswordEntry table through a SqlDriver. The read is a
 * dedicated Query subclass because it takes a userId parameter: it binds that id on every
 * execution and listens on the table name. The insert and both deletes call notifyQueries with
 * that same name after their statement, so an open list runs again after any change. All ten
 * columns are read back as strings with !!, so a NULL in any column fails mapping.
 */
package com.brinorel.lifecompanion.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Local cache of the password manager entries. Each write notifies "DbPasswordEntry".
 */
public class PasswordQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Entries of one user, ordered by name as the server list is.
   */
  public fun <T : Any> getPasswordEntries(userId: String, mapper: (
    id: String,
    userId: String,
    category: String,
    name: String,
    url: String,
    username: String,
    encryptedPassword: String,
    note: String,
    createdAt: String,
    updatedAt: String,
  ) -> T): Query<T> = GetPasswordEntriesQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Maps each row straight onto DbPasswordEntry, passing the ten columns in SELECT order.
   */
  public fun getPasswordEntries(userId: String): Query<DbPasswordEntry> = getPasswordEntries(userId, ::DbPasswordEntry)

  /**
   * INSERT OR REPLACE stores the whole entry; on a uniqueness conflict the old row is deleted
   * first, so createdAt and the other fields must be passed again. encryptedPassword is bound
   * exactly as given, with no transformation here.
   */
  public fun insertPasswordEntry(
    id: String,
    userId: String,
    category: String,
    name: String,
    url: String,
    username: String,
    encryptedPassword: String,
    note: String,
    createdAt: String,
    updatedAt: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1016924715, """
        |INSERT OR REPLACE INTO DbPasswordEntry(id, userId, category, name, url, username, encryptedPassword, note, createdAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Bind order must match the column list: the index starts at 0 and ends at 9 for
          // updatedAt.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, userId)
          bindString(parameterIndex++, category)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, url)
          bindString(parameterIndex++, username)
          bindString(parameterIndex++, encryptedPassword)
          bindString(parameterIndex++, note)
          bindString(parameterIndex++, createdAt)
          bindString(parameterIndex++, updatedAt)
        }
    // Every open getPasswordEntries query runs again, for any userId, because listeners are keyed
    // only by table name.
    notifyQueries(-1016924715) { emit ->
      emit("DbPasswordEntry")
    }
    return result
  }

  /**
   * Removes all entries of one user in a single statement and leaves other users' rows. The result
   * is the count removed, 0 for a user with no entries.
   */
  public fun deleteAllPasswordEntries(userId: String): QueryResult<Long> {
    val result = driver.execute(-2007939192, """DELETE FROM DbPasswordEntry WHERE userId = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, userId)
        }
    notifyQueries(-2007939192) { emit ->
      emit("DbPasswordEntry")
    }
    return result
  }

  /**
   * Matches on id alone; userId is not checked.
   */
  public fun deletePasswordEntry(id: String): QueryResult<Long> {
    val result = driver.execute(419499043, """DELETE FROM DbPasswordEntry WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(419499043) { emit ->
      emit("DbPasswordEntry")
    }
    return result
  }

  /**
   * Fixes userId for the whole life of the query, so a different user needs a new query from
   * getPasswordEntries.
   */
  private inner class GetPasswordEntriesQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the table name is what lets the notifyQueries calls above reach this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DbPasswordEntry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbPasswordEntry", listener = listener)
    }

    /**
     * Runs the SELECT with its single parameter each time the query is executed. The cursor mapper
     * given to getPasswordEntries turns each row into T.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-77576472, """SELECT DbPasswordEntry.id, DbPasswordEntry.userId, DbPasswordEntry.category, DbPasswordEntry.name, DbPasswordEntry.url, DbPasswordEntry.username, DbPasswordEntry.encryptedPassword, DbPasswordEntry.note, DbPasswordEntry.createdAt, DbPasswordEntry.updatedAt FROM DbPasswordEntry WHERE userId = ? ORDER BY name""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, userId)
    }

    /**
     * The label shown when the query object is printed or logged.
     */
    override fun toString(): String = "Password.sq:getPasswordEntries"
  }
}
