package com.brinorel.lifecompanion.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.brinorel.lifecompanion.data.models.Priority

/**
 * Tasks read and written by TodoRepository. priority goes through TodoAdapter, which stores the
 * enum name as TEXT. Each write notifies "Todo".
 */
public class TodoQueries(
  driver: SqlDriver,
  private val TodoAdapter: Todo.Adapter,
) : TransacterImpl(driver) {
  /**
   * Deleted tasks are left out.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    title: String,
    description: String,
    isCompleted: Long,
    dueDate: Long?,
    priority: Priority,
    category: String,
    updatedAt: Long,
    syncStatus: String,
    isDeleted: Long,
  ) -> T): Query<T> = Query(1250087281, arrayOf("Todo"), driver, "Todo.sq", "selectAll",
      """SELECT Todo.id, Todo.title, Todo.description, Todo.isCompleted, Todo.dueDate, Todo.priority, Todo.category, Todo.updatedAt, Todo.syncStatus, Todo.isDeleted FROM Todo WHERE isDeleted = 0""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      TodoAdapter.priorityAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!
    )
  }

  /**
   * selectAll has no ORDER BY, so rows come back in whatever order SQLite returns, and callers
   * that need a sort must apply it. Every column but dueDate is read with !!.
   */
  public fun selectAll(): Query<Todo> = selectAll(::Todo)

  /**
   * Keeps any row not marked 'SYNCED', soft-deleted ones included, because it does not filter on
   * isDeleted.
   */
  public fun <T : Any> selectPendingSync(mapper: (
    id: String,
    title: String,
    description: String,
    isCompleted: Long,
    dueDate: Long?,
    priority: Priority,
    category: String,
    updatedAt: Long,
    syncStatus: String,
    isDeleted: Long,
  ) -> T): Query<T> = Query(892337314, arrayOf("Todo"), driver, "Todo.sq", "selectPendingSync",
      """SELECT Todo.id, Todo.title, Todo.description, Todo.isCompleted, Todo.dueDate, Todo.priority, Todo.category, Todo.updatedAt, Todo.syncStatus, Todo.isDeleted FROM Todo WHERE syncStatus != 'SYNCED'""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      TodoAdapter.priorityAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!
    )
  }

  public fun selectPendingSync(): Query<Todo> = selectPendingSync(::Todo)

  /**
   * INSERT OR REPLACE replaces a conflicting row whole, so callers must pass every field,
   * including an unchanged dueDate or category.
   */
  public fun insertTodo(
    id: String,
    title: String,
    description: String,
    isCompleted: Long,
    dueDate: Long?,
    priority: Priority,
    category: String,
    updatedAt: Long,
    syncStatus: String,
    isDeleted: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1574276685, """
        |INSERT OR REPLACE INTO Todo(id, title, description, isCompleted, dueDate, priority, category, updatedAt, syncStatus, isDeleted)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Binds run from index 0 in the INSERT's column order, ten in all.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, description)
          bindLong(parameterIndex++, isCompleted)
          // A null dueDate is bound as SQL NULL, and the reads give it back as null.
          bindLong(parameterIndex++, dueDate)
          // Encoded by the same adapter that decodes column 5 in the reads, so a value written
          // here reads back as the same Priority.
          bindString(parameterIndex++, TodoAdapter.priorityAdapter.encode(priority))
          bindString(parameterIndex++, category)
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, syncStatus)
          bindLong(parameterIndex++, isDeleted)
        }
    notifyQueries(-1574276685) { emit ->
      emit("Todo")
    }
    return result
  }

  public fun updateSyncStatus(
    syncStatus: String,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    // Sets updatedAt together with the status; an unknown id changes no row and returns 0.
    val result = driver.execute(484629546, """UPDATE Todo SET syncStatus = ?, updatedAt = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, syncStatus)
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
        }
    notifyQueries(484629546) { emit ->
      emit("Todo")
    }
    return result
  }

  /**
   * Removes the row for good, unlike deleteById, so it disappears from both reads.
   */
  public fun hardDeleteById(id: String): QueryResult<Long> {
    val result = driver.execute(1444046972, """DELETE FROM Todo WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(1444046972) { emit ->
      emit("Todo")
    }
    return result
  }

  /**
   * Soft delete: the row stays, marked PENDING_DELETE, until the sync removes it on the server.
   */
  public fun deleteById(updatedAt: Long, id: String): QueryResult<Long> {
    // isDeleted = 1 drops the row from selectAll, while 'PENDING_DELETE' keeps it in
    // selectPendingSync, and updatedAt takes the deletion time.
    val result = driver.execute(-776380623, """UPDATE Todo SET isDeleted = 1, syncStatus = 'PENDING_DELETE', updatedAt = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
        }
    // Sent even when no row matched the id.
    notifyQueries(-776380623) { emit ->
      emit("Todo")
    }
    return result
  }
}
