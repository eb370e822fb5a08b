/*
 * SQLDelight query wrapper over the local Event table, using the same sync scheme as
 * ContactQueries: syncStatus marks rows to upload, deleteById only marks a row, and hardDeleteById
 * removes it. Reads hand 11 positional columns to a mapper, and each write runs a single statement
 * before notifying listeners.
 */
package com.brinorel.lifecompanion.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Calendar events read and written by CalendarRepository. Each write notifies "Event".
 */
public class EventQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows marked PENDING_DELETE are left out. Events come back in start order.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    title: String,
    description: String,
    startDatetime: Long,
    endDatetime: Long?,
    color: String,
    isCompleted: Long,
    recurrenceRule: String?,
    recurrenceEndDate: Long?,
    updatedAt: Long,
    syncStatus: String,
  ) -> T): Query<T> = Query(412658653, arrayOf("Event"), driver, "Event.sq", "selectAll",
      """SELECT Event.id, Event.title, Event.description, Event.startDatetime, Event.endDatetime, Event.color, Event.isCompleted, Event.recurrenceRule, Event.recurrenceEndDate, Event.updatedAt, Event.syncStatus FROM Event WHERE syncStatus != 'PENDING_DELETE' ORDER BY startDatetime""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10)!!
    )
  }

  /**
   * Maps rows into Event through its constructor, so its parameters must keep this order. title,
   * description, startDatetime, color, isCompleted, updatedAt and syncStatus must be non-NULL, or
   * the !! throws. Events with equal start times come back in no set order.
   */
  public fun selectAll(): Query<Event> = selectAll(::Event)

  /**
   * Returns every row that is not SYNCED, soft deletes included, in no set order.
   */
  public fun <T : Any> selectPendingSync(mapper: (
    id: String,
    title: String,
    description: String,
    startDatetime: Long,
    endDatetime: Long?,
    color: String,
    isCompleted: Long,
    recurrenceRule: String?,
    recurrenceEndDate: Long?,
    updatedAt: Long,
    syncStatus: String,
  ) -> T): Query<T> = Query(-240473330, arrayOf("Event"), driver, "Event.sq", "selectPendingSync",
      """SELECT Event.id, Event.title, Event.description, Event.startDatetime, Event.endDatetime, Event.color, Event.isCompleted, Event.recurrenceRule, Event.recurrenceEndDate, Event.updatedAt, Event.syncStatus FROM Event WHERE syncStatus != 'SYNCED'""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10)!!
    )
  }

  public fun selectPendingSync(): Query<Event> = selectPendingSync(::Event)

  /**
   * INSERT OR REPLACE rewrites the whole row on a key clash, so every column, syncStatus included,
   * must be passed. isCompleted is a Long and is bound as an integer.
   */
  public fun insertEvent(
    id: String,
    title: String,
    description: String,
    startDatetime: Long,
    endDatetime: Long?,
    color: String,
    isCompleted: Long,
    recurrenceRule: String?,
    recurrenceEndDate: Long?,
    updatedAt: Long,
    syncStatus: String,
  ): QueryResult<Long> {
    val result = driver.execute(1113359929, """
        |INSERT OR REPLACE INTO Event(id, title, description, startDatetime, endDatetime, color, isCompleted, recurrenceRule, recurrenceEndDate, updatedAt, syncStatus)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Bind order must match the 11 listed columns; endDatetime, recurrenceRule and
          // recurrenceEndDate may be null.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, description)
          bindLong(parameterIndex++, startDatetime)
          bindLong(parameterIndex++, endDatetime)
          bindString(parameterIndex++, color)
          bindLong(parameterIndex++, isCompleted)
          bindString(parameterIndex++, recurrenceRule)
          bindLong(parameterIndex++, recurrenceEndDate)
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, syncStatus)
        }
    // Runs after the statement, so selectAll and selectPendingSync re-run against the new row.
    notifyQueries(1113359929) { emit ->
      emit("Event")
    }
    return result
  }

  /**
   * Changes only syncStatus and updatedAt; an id with no row changes nothing but still notifies
   * listeners.
   */
  public fun updateSyncStatus(
    syncStatus: String,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-798838722, """UPDATE Event SET syncStatus = ?, updatedAt = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, syncStatus)
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-798838722) { emit ->
      emit("Event")
    }
    return result
  }

  /**
   * Removes the row whatever its status, which ends any pending sync for it.
   */
  public fun hardDeleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-975162992, """DELETE FROM Event WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(-975162992) { emit ->
      emit("Event")
    }
    return result
  }

  /**
   * Soft delete: the row stays, marked PENDING_DELETE, until the sync removes it on the server.
   */
  public fun deleteById(updatedAt: Long, id: String): QueryResult<Long> {
    // The status is set in the SQL; the row leaves selectAll but stays in selectPendingSync until
    // it is hard-deleted.
    val result = driver.execute(-966864315, """UPDATE Event SET syncStatus = 'PENDING_DELETE', updatedAt = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-966864315) { emit ->
      emit("Event")
    }
    return result
  }
}
