/*
 * SQLDelight query wrapper over the local DbHoliday table, which caches public holidays. Reads
 * come back sorted by the date text. Writes are an insert-or-replace per holiday and a delete by
 * country and date pattern, each followed by a notification on "DbHoliday".
 */
package com.brinorel.lifecompanion.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Public holidays cached per country. Each write notifies "DbHoliday".
 */
public class HolidayQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with exactly this countryCode; id, name, date and countryCode must be
   * non-NULL, or the !! throws.
   */
  public fun <T : Any> selectHolidaysByCountry(countryCode: String, mapper: (
    id: String,
    name: String,
    localName: String?,
    date: String,
    countryCode: String,
    type: String?,
  ) -> T): Query<T> = SelectHolidaysByCountryQuery(countryCode) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)
    )
  }

  /**
   * Maps into DbHoliday through its constructor, so its parameters must keep this column order.
   */
  public fun selectHolidaysByCountry(countryCode: String): Query<DbHoliday> = selectHolidaysByCountry(countryCode, ::DbHoliday)

  /**
   * ORDER BY date sorts text, which matches calendar order only for a fixed-width year-first form
   * such as YYYY-MM-DD.
   */
  public fun <T : Any> selectAllHolidays(mapper: (
    id: String,
    name: String,
    localName: String?,
    date: String,
    countryCode: String,
    type: String?,
  ) -> T): Query<T> = Query(-1578489062, arrayOf("DbHoliday"), driver, "Holiday.sq", "selectAllHolidays",
      """SELECT DbHoliday.id, DbHoliday.name, DbHoliday.localName, DbHoliday.date, DbHoliday.countryCode, DbHoliday.type FROM DbHoliday ORDER BY date""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)
    )
  }

  public fun selectAllHolidays(): Query<DbHoliday> = selectAllHolidays(::DbHoliday)

  /**
   * holidayType is stored in the type column.
   */
  public fun insertHoliday(
    id: String,
    name: String,
    localName: String?,
    date: String,
    countryCode: String,
    holidayType: String?,
  ): QueryResult<Long> {
    // A row that clashes on a unique key is replaced whole, so inserting the same holiday again
    // updates it instead of failing.
    val result = driver.execute(345114169, """
        |INSERT OR REPLACE INTO DbHoliday(id, name, localName, date, countryCode, type)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, localName)
          bindString(parameterIndex++, date)
          bindString(parameterIndex++, countryCode)
          bindString(parameterIndex++, holidayType)
        }
    notifyQueries(345114169) { emit ->
      emit("DbHoliday")
    }
    return result
  }

  /**
   * date is a LIKE pattern, e.g. "2025-%" for one year.
   */
  public fun deleteHolidaysByCountryAndYear(countryCode: String, date: String): QueryResult<Long> {
    // LIKE treats % and _ as wildcards: a full date without % removes just that day, and "%"
    // removes every row for the country. Outside a transaction, listeners fire right after this
    // delete, so live queries can see the year empty before it is refilled.
    val result = driver.execute(-1386024735, """DELETE FROM DbHoliday WHERE countryCode = ? AND date LIKE ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, countryCode)
          bindString(parameterIndex++, date)
        }
    notifyQueries(-1386024735) { emit ->
      emit("DbHoliday")
    }
    return result
  }

  /**
   * Holds countryCode so that each execute binds it again. It listens on the whole DbHoliday
   * table, so any holiday write re-runs it, whatever the country.
   */
  private inner class SelectHolidaysByCountryQuery<out T : Any>(
    public val countryCode: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DbHoliday", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DbHoliday", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-73342174, """SELECT DbHoliday.id, DbHoliday.name, DbHoliday.localName, DbHoliday.date, DbHoliday.countryCode, DbHoliday.type FROM DbHoliday WHERE countryCode = ? ORDER BY date""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, countryCode)
    }

    override fun toString(): String = "Holiday.sq:selectHolidaysByCountry"
  }
}
