/*
 * SQLDelight query wrapper over the local Contact table, which keeps offline edits until they
 * sync. Reads hand each row to a mapper as 26 positional columns, and each write runs one
 * statement. syncStatus drives the sync: selectPendingSync returns everything that is not SYNCED,
 * deleteById only marks a row, and hardDeleteById removes it for good. The column order in each
 * SELECT, in each mapper call and in each bind sequence must stay in step, because columns are
 * read and bound by position, not by name.
 */
package com.brinorel.lifecompanion.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Contacts read and written by ContactRepository. Each write notifies "Contact", so live
 * queries on the table re-run.
 */
public class ContactQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows marked PENDING_DELETE are left out, so a deleted contact disappears before it is synced.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    lastName: String?,
    firstName: String?,
    title: String?,
    company: String?,
    homePhone: String?,
    workPhone: String?,
    cellphone: String?,
    fax: String?,
    email: String?,
    type: String,
    address1: String?,
    address2: String?,
    city: String?,
    state: String?,
    country: String?,
    zipCode: String?,
    gender: String?,
    birthday: Long?,
    hobbies: String?,
    referredBy: Long?,
    url: String?,
    note: String?,
    relationship: String?,
    updatedAt: Long,
    syncStatus: String,
  ) -> T): Query<T> = Query(1546165271, arrayOf("Contact"), driver, "Contact.sq", "selectAll",
      """SELECT Contact.id, Contact.lastName, Contact.firstName, Contact.title, Contact.company, Contact.homePhone, Contact.workPhone, Contact.cellphone, Contact.fax, Contact.email, Contact.type, Contact.address1, Contact.address2, Contact.city, Contact.state, Contact.country, Contact.zipCode, Contact.gender, Contact.birthday, Contact.hobbies, Contact.referredBy, Contact.url, Contact.note, Contact.relationship, Contact.updatedAt, Contact.syncStatus FROM Contact WHERE syncStatus != 'PENDING_DELETE'""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getLong(24)!!,
      cursor.getString(25)!!
    )
  }

  /**
   * Maps rows straight into Contact through its constructor, so Contact's parameters must keep
   * this column order and these types; a NULL in id, type, updatedAt or syncStatus throws a
   * NullPointerException from the !! in the mapper.
   */
  public fun selectAll(): Query<Contact> = selectAll(::Contact)

  /**
   * Returns every row whose syncStatus is anything but SYNCED, PENDING_DELETE included, so the
   * sync sees both edits and soft deletes. There is no ORDER BY, so row order is whatever SQLite
   * returns. The query listens on "Contact", so any write re-runs it.
   */
  public fun <T : Any> selectPendingSync(mapper: (
    id: String,
    lastName: String?,
    firstName: String?,
    title: String?,
    company: String?,
    homePhone: String?,
    workPhone: String?,
    cellphone: String?,
    fax: String?,
    email: String?,
    type: String,
    address1: String?,
    address2: String?,
    city: String?,
    state: String?,
    country: String?,
    zipCode: String?,
    gender: String?,
    birthday: Long?,
    hobbies: String?,
    referredBy: Long?,
    url: String?,
    note: String?,
    relationship: String?,
    updatedAt: Long,
    syncStatus: String,
  ) -> T): Query<T> = Query(-171196088, arrayOf("Contact"), driver, "Contact.sq", "selectPendingSync",
      """SELECT Contact.id, Contact.lastName, Contact.firstName, Contact.title, Contact.company, Contact.homePhone, Contact.workPhone, Contact.cellphone, Contact.fax, Contact.email, Contact.type, Contact.address1, Contact.address2, Contact.city, Contact.state, Contact.country, Contact.zipCode, Contact.gender, Contact.birthday, Contact.hobbies, Contact.referredBy, Contact.url, Contact.note, Contact.relationship, Contact.updatedAt, Contact.syncStatus FROM Contact WHERE syncStatus != 'SYNCED'""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getLong(24)!!,
      cursor.getString(25)!!
    )
  }

  public fun selectPendingSync(): Query<Contact> = selectPendingSync(::Contact)

  /**
   * Writes all 26 columns in one INSERT OR REPLACE, so a row that clashes with an existing one on
   * a unique key is replaced whole, not merged. Callers must therefore pass every field,
   * syncStatus included, even when only one field changed.
   */
  public fun insertContact(
    id: String,
    lastName: String?,
    firstName: String?,
    title: String?,
    company: String?,
    homePhone: String?,
    workPhone: String?,
    cellphone: String?,
    fax: String?,
    email: String?,
    type: String,
    address1: String?,
    address2: String?,
    city: String?,
    state: String?,
    country: String?,
    zipCode: String?,
    gender: String?,
    birthday: Long?,
    hobbies: String?,
    referredBy: Long?,
    url: String?,
    note: String?,
    relationship: String?,
    updatedAt: Long,
    syncStatus: String,
  ): QueryResult<Long> {
    // The 26 placeholders are bound in the order of the column list, and the final argument tells
    // the driver how many parameters to expect.
    val result = driver.execute(-983560391, """
        |INSERT OR REPLACE INTO Contact(id, lastName, firstName, title, company, homePhone, workPhone, cellphone, fax, email, type, address1, address2, city, state, country, zipCode, gender, birthday, hobbies, referredBy, url, note, relationship, updatedAt, syncStatus)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 26) {
          // Bind indices start at 0 and rise by one per value, so adding a column means adding it
          // at the same spot in the column list, in the placeholders and in this sequence.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, lastName)
          bindString(parameterIndex++, firstName)
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, company)
          bindString(parameterIndex++, homePhone)
          bindString(parameterIndex++, workPhone)
          bindString(parameterIndex++, cellphone)
          bindString(parameterIndex++, fax)
          bindString(parameterIndex++, email)
          bindString(parameterIndex++, type)
          bindString(parameterIndex++, address1)
          bindString(parameterIndex++, address2)
          bindString(parameterIndex++, city)
          bindString(parameterIndex++, state)
          bindString(parameterIndex++, country)
          bindString(parameterIndex++, zipCode)
          bindString(parameterIndex++, gender)
          // birthday and referredBy are nullable Longs and are handed to bindLong as they are.
          bindLong(parameterIndex++, birthday)
          bindString(parameterIndex++, hobbies)
          bindLong(parameterIndex++, referredBy)
          bindString(parameterIndex++, url)
          bindString(parameterIndex++, note)
          bindString(parameterIndex++, relationship)
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, syncStatus)
        }
    // Runs only after execute returns, so listeners re-query data that already holds the new row;
    // if execute throws, no notification is sent.
    notifyQueries(-983560391) { emit ->
      emit("Contact")
    }
    return result
  }

  /**
   * Changes only syncStatus and updatedAt and leaves every other column as it is. An unknown id
   * matches no row, but listeners are still notified.
   */
  public fun updateSyncStatus(
    syncStatus: String,
    updatedAt: Long,
    id: String,
  ): QueryResult<Long> {
    // Argument order follows the placeholders: first the two SET values, then the WHERE id.
    val result = driver.execute(-519509308, """UPDATE Contact SET syncStatus = ?, updatedAt = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, syncStatus)
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-519509308) { emit ->
      emit("Contact")
    }
    return result
  }

  /**
   * Removes the row outright, whatever its syncStatus, so it also leaves selectPendingSync and no
   * pending delete remains for the sync to send.
   */
  public fun hardDeleteById(id: String): QueryResult<Long> {
    val result = driver.execute(1371493782, """DELETE FROM Contact WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(1371493782) { emit ->
      emit("Contact")
    }
    return result
  }

  /**
   * Soft delete: the row stays, marked PENDING_DELETE, until the sync removes it on the server.
   */
  public fun deleteById(updatedAt: Long, id: String): QueryResult<Long> {
    // The status text is fixed in the SQL, so only updatedAt and id are bound; the row still shows
    // up in selectPendingSync and selectById.
    val result = driver.execute(-187897525, """UPDATE Contact SET syncStatus = 'PENDING_DELETE', updatedAt = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-187897525) { emit ->
      emit("Contact")
    }
    return result
  }

  /**
   * Unlike selectAll, this query has no syncStatus filter, so a soft-deleted contact is still
   * returned; an unknown id yields no row.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    lastName: String?,
    firstName: String?,
    title: String?,
    company: String?,
    homePhone: String?,
    workPhone: String?,
    cellphone: String?,
    fax: String?,
    email: String?,
    type: String,
    address1: String?,
    address2: String?,
    city: String?,
    state: String?,
    country: String?,
    zipCode: String?,
    gender: String?,
    birthday: Long?,
    hobbies: String?,
    referredBy: Long?,
    url: String?,
    note: String?,
    relationship: String?,
    updatedAt: Long,
    syncStatus: String,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getLong(24)!!,
      cursor.getString(25)!!
    )
  }

  /**
   * Builds a SelectByIdQuery bound to id and maps its row into Contact.
   */
  public fun selectById(id: String): Query<Contact> = selectById(id, ::Contact)

  /**
   * A separate class is needed because the query takes a parameter: it keeps id and re-runs the
   * SQL with it on each execute. As an inner class, it uses the driver of ContactQueries.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    // Subscribes to the whole Contact table, so a write to any contact, not just this id, re-runs
    // the query.
    override fun addListener(listener: Listener) {
      driver.addListener("Contact", listener = listener)
    }

    // Uses the same table key as addListener, so the same listener is removed.
    override fun removeListener(listener: Listener) {
      driver.removeListener("Contact", listener = listener)
    }

    // Runs on every execute and every re-read, binding the stored id to the single ? in the WHERE
    // clause.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(686524444, """SELECT Contact.id, Contact.lastName, Contact.firstName, Contact.title, Contact.company, Contact.homePhone, Contact.workPhone, Contact.cellphone, Contact.fax, Contact.email, Contact.type, Contact.address1, Contact.address2, Contact.city, Contact.state, Contact.country, Contact.zipCode, Contact.gender, Contact.birthday, Contact.hobbies, Contact.referredBy, Contact.url, Contact.note, Contact.relationship, Contact.updatedAt, Contact.syncStatus FROM Contact WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    // Names the query as file:label for logs and debugging.
    override fun toString(): String = "Contact.sq:selectById"
  }
}
