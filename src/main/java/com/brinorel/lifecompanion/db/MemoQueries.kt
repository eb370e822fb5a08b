/*
 * Runs the SQL for the Memo table through a SqlDriver. Two Query builders read rows and four
 * statements write them. Each read maps the nine columns, in table order, onto a caller-supplied
 * mapper, or onto Memo through the no-argument overloads. Reads register on the name "Memo", and
 * each write runs one statement and then calls notifyQueries with that name, so every live read on
 * Memo runs again. Sync state is kept in syncStatus and isDeleted: writes mark rows,
 * selectPendingSync gathers those not 'SYNCED', and updateSyncStatus or hardDeleteById change or
 * remove them afterwards.
 */
package com.brinorel.lifecompanion.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Memos read and written by MemoRepository. Each write notifies "Memo".
 */
public class MemoQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Deleted memos are left out; pinned memos come first, then the most recently changed.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    title: String,
    content: String,
    tags: String,
    isPinned: Long,
    color: String,
    lastModifiedLocal: Long,
    syncStatus: String,
    isDeleted: Long,
  ) -> T): Query<T> = Query(1860292861, arrayOf("Memo"), driver, "Memo.sq", "selectAll",
      """SELECT Memo.id, Memo.title, Memo.content, Memo.tags, Memo.isPinned, Memo.color, Memo.lastModifiedLocal, Memo.syncStatus, Memo.isDeleted FROM Memo WHERE isDeleted = 0 ORDER BY isPinned DESC, lastModifiedLocal DESC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Every column is read with !!, so a NULL in any column makes mapping that row fail with a
   * NullPointerException. As an example of the ordering, rows (pinned 0, time 500), (pinned 1,
   * time 100) and (pinned 1, time 300) come back as 300, 100, 500.
   */
  public fun selectAll(): Query<Memo> = selectAll(::Memo)

  /**
   * Returns every row whose syncStatus is anything but 'SYNCED', with no isDeleted filter, so rows
   * soft-deleted by deleteById are included. There is no ORDER BY, so row order is whatever SQLite
   * returns.
   */
  public fun <T : Any> selectPendingSync(mapper: (
    id: String,
    title: String,
    content: String,
    tags: String,
    isPinned: Long,
    color: String,
    lastModifiedLocal: Long,
    syncStatus: String,
    isDeleted: Long,
  ) -> T): Query<T> = Query(1535946798, arrayOf("Memo"), driver, "Memo.sq", "selectPendingSync",
      """SELECT Memo.id, Memo.title, Memo.content, Memo.tags, Memo.isPinned, Memo.color, Memo.lastModifiedLocal, Memo.syncStatus, Memo.isDeleted FROM Memo WHERE syncStatus != 'SYNCED'""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun selectPendingSync(): Query<Memo> = selectPendingSync(::Memo)

  /**
   * Writes all nine columns at once. With INSERT OR REPLACE, a row that conflicts on a uniqueness
   * constraint is deleted and this one is stored in its place, so callers must pass every field,
   * not only the changed ones.
   */
  public fun insertMemo(
    id: String,
    title: String,
    content: String,
    tags: String,
    isPinned: Long,
    color: String,
    lastModifiedLocal: Long,
    syncStatus: String,
    isDeleted: Long,
  ): QueryResult<Long> {
    val result = driver.execute(162009243, """
        |INSERT OR REPLACE INTO Memo(id, title, content, tags, isPinned, color, lastModifiedLocal, syncStatus, isDeleted)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // The binds must follow the column order of the INSERT list, starting at index 0.
          // Swapping two string binds would store values in the wrong columns without any error.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, content)
          bindString(parameterIndex++, tags)
          bindLong(parameterIndex++, isPinned)
          bindString(parameterIndex++, color)
          bindLong(parameterIndex++, lastModifiedLocal)
          bindString(parameterIndex++, syncStatus)
          bindLong(parameterIndex++, isDeleted)
        }
    // Sent only after execute returns, so queries registered on "Memo", such as selectAll, run
    // again and see the new row. If execute throws, no notification goes out.
    notifyQueries(162009243) { emit ->
      emit("Memo")
    }
    return result
  }

  public fun updateSyncStatus(
    syncStatus: String,
    lastModifiedLocal: Long,
    id: String,
  ): QueryResult<Long> {
    // Overwrites lastModifiedLocal as well as the status, which can move the row within
    // selectAll's ordering.
    val result = driver.execute(228296478, """UPDATE Memo SET syncStatus = ?, lastModifiedLocal = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, syncStatus)
          bindLong(parameterIndex++, lastModifiedLocal)
          bindString(parameterIndex++, id)
        }
    notifyQueries(228296478) { emit ->
      emit("Memo")
    }
    // Holds the driver's count of changed rows, 0 when no row has this id; the notification above
    // is sent either way.
    return result
  }

  /**
   * Removes the row outright, unlike deleteById. Afterwards the row appears in neither selectAll
   * nor selectPendingSync.
   */
  public fun hardDeleteById(id: String): QueryResult<Long> {
    val result = driver.execute(1327579248, """DELETE FROM Memo WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(1327579248) { emit ->
      emit("Memo")
    }
    return result
  }

  /**
   * Soft delete: the row stays, marked PENDING_DELETE, until the sync removes it on the server.
   */
  public fun deleteById(lastModifiedLocal: Long, id: String): QueryResult<Long> {
    // isDeleted = 1 hides the row from selectAll at once, while 'PENDING_DELETE' keeps it in
    // selectPendingSync. An unknown id changes no row but still triggers the notification below.
    val result = driver.execute(960123173, """UPDATE Memo SET isDeleted = 1, syncStatus = 'PENDING_DELETE', lastModifiedLocal = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, lastModifiedLocal)
          bindString(parameterIndex++, id)
        }
    notifyQueries(960123173) { emit ->
      emit("Memo")
    }
    return result
  }
}
