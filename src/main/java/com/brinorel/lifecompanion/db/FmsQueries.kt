/*
 * Reads and writes the local SQLite tables for watch lists, symbol statistics, DbStaData rows,
 * alerts, code lists, sparklines, market movers, benchmarks and countries, all through one
 * SqlDriver. Each read returns a Query<T> whose cursor lambda turns a row into T, using either a
 * caller's mapper or a row class constructor; the SQL runs again each time the Query is executed.
 * Each write runs one statement through driver.execute and then calls notifyQueries with the name
 * of the table it touched. That name is the link to readers: queries register listeners under the
 * table they read, and those listeners are told to re-run. Queries that take a collection build
 * their IN list on every call, so their SQL has no fixed statement identifier.
 */
package com.brinorel.lifecompanion.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.brinorel.lifecompanion.data.models.CountryEntity

/**
 * Keeps no state of its own beyond the driver handed to TransacterImpl. The inherited transaction
 * support lets several of the writes below run atomically. When notifyQueries is called inside a
 * transaction, the listeners are notified when the transaction ends rather than after each
 * statement.
 */
public class FmsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position: 0 is code and 1 is descript, matching the SELECT in
   * GetWatchListTypesQuery. Both are unwrapped with !!, so a NULL in either column throws
   * NullPointerException when a row is mapped, not when the Query is built. Only rows for the
   * given language are returned, sorted by code.
   */
  public fun <T : Any> getWatchListTypes(language: String, mapper: (
    code: String,
    descript: String,
  ) -> T): Query<T> = GetWatchListTypesQuery(language) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Maps each row straight into the GetWatchListTypes constructor, whose parameters must come in
   * the mapper's order (code, descript).
   */
  public fun getWatchListTypes(language: String): Query<GetWatchListTypes> =
      getWatchListTypes(language, ::GetWatchListTypes)

  /**
   * Positions 0 to 3 (userId, typeCode, symbol, note) are required and unwrapped with !!.
   * Positions 4 to 7 may be NULL and reach the mapper as null. The SQL has no ORDER BY, so callers
   * cannot rely on row order.
   */
  public fun <T : Any> getWatchList(userId: String, mapper: (
    userId: String,
    typeCode: String,
    symbol: String,
    note: String,
    typeDescription: String?,
    name: String?,
    shortname: String?,
    exchange: String?,
  ) -> T): Query<T> = GetWatchListQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  public fun getWatchList(userId: String): Query<DbWatchListItem> = getWatchList(userId,
      ::DbWatchListItem)

  /**
   * Only symbol (0) and lastUpdated (7) are required. The six numeric columns 1 to 6 come back as
   * null when stored as NULL. Each element of the collection becomes one IN entry, so three
   * symbols bind three parameters. A symbol with no stored row produces no row, so the result can
   * be shorter than the input.
   */
  public fun <T : Any> getSymbolStats(symbol: Collection<String>, mapper: (
    symbol: String,
    close: Double?,
    volume: Double?,
    marketcap: Double?,
    performance7day: Double?,
    performance21day: Double?,
    performanceytd: Double?,
    lastUpdated: Long,
  ) -> T): Query<T> = GetSymbolStatsQuery(symbol) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1),
      cursor.getDouble(2),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getLong(7)!!
    )
  }

  public fun getSymbolStats(symbol: Collection<String>): Query<DbSymbolStats> =
      getSymbolStats(symbol, ::DbSymbolStats)

  /**
   * Reads all 29 DbStaData columns by position: 0 symbol, 1 close, 2 open, 3 to 9 the signal,
   * reason, gain and period fields, 10 to 18 f1 to f9, 19 to 23 high, low, volume and the year
   * range, 24 status, 25 exchange, 26 updated, 27 isSignal, 28 lastUpdated. Only 0, 27 and 28 are
   * unwrapped with !!. getAllStaData and getSignals read the same layout, and insertStaData writes
   * it, so a column change must be made in all four places.
   */
  public fun <T : Any> getStaData(symbol: Collection<String>, mapper: (
    symbol: String,
    close: Double?,
    open: Double?,
    buySignal: String?,
    buyReason: String?,
    sellSignal: String?,
    sellReason: String?,
    maxGain: Double?,
    maxGainReason: String?,
    adjPeriods: String?,
    f1: Long?,
    f2: Long?,
    f3: Long?,
    f4: Long?,
    f5: Long?,
    f6: Long?,
    f7: Long?,
    f8: Long?,
    f9: Long?,
    high: Double?,
    low: Double?,
    volume: Double?,
    yearHigh: Double?,
    yearLow: Double?,
    status: Long?,
    exchange: String?,
    updated: String?,
    isSignal: Long,
    lastUpdated: Long,
  ) -> T): Query<T> = GetStaDataQuery(symbol) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1),
      cursor.getDouble(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getDouble(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getDouble(19),
      cursor.getDouble(20),
      cursor.getDouble(21),
      cursor.getDouble(22),
      cursor.getDouble(23),
      cursor.getLong(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getLong(27)!!,
      cursor.getLong(28)!!
    )
  }

  /**
   * Maps into DbStaData, whose constructor must accept the 29 values in the order listed for the
   * mapper above.
   */
  public fun getStaData(symbol: Collection<String>): Query<DbStaData> = getStaData(symbol,
      ::DbStaData)

  /**
   * Takes no parameters, so it uses the Query factory instead of a private Query subclass. The
   * integer identifies the statement to the driver, arrayOf("DbStaData") names the table whose
   * notifications refresh it, and the two strings label it. It returns every DbStaData row, signal
   * rows included, in no defined order.
   */
  public fun <T : Any> getAllStaData(mapper: (
    symbol: String,
    close: Double?,
    open: Double?,
    buySignal: String?,
    buyReason: String?,
    sellSignal: String?,
    sellReason: String?,
    maxGain: Double?,
    maxGainReason: String?,
    adjPeriods: String?,
    f1: Long?,
    f2: Long?,
    f3: Long?,
    f4: Long?,
    f5: Long?,
    f6: Long?,
    f7: Long?,
    f8: Long?,
    f9: Long?,
    high: Double?,
    low: Double?,
    volume: Double?,
    yearHigh: Double?,
    yearLow: Double?,
    status: Long?,
    exchange: String?,
    updated: String?,
    isSignal: Long,
    lastUpdated: Long,
  ) -> T): Query<T> = Query(2040548752, arrayOf("DbStaData"), driver, "Fms.sq", "getAllStaData",
      """SELECT DbStaData.symbol, DbStaData.close, DbStaData.open, DbStaData.buySignal, DbStaData.buyReason, DbStaData.sellSignal, DbStaData.sellReason, DbStaData.maxGain, DbStaData.maxGainReason, DbStaData.adjPeriods, DbStaData.f1, DbStaData.f2, DbStaData.f3, DbStaData.f4, DbStaData.f5, DbStaData.f6, DbStaData.f7, DbStaData.f8, DbStaData.f9, DbStaData.high, DbStaData.low, DbStaData.volume, DbStaData.yearHigh, DbStaData.yearLow, DbStaData.status, DbStaData.exchange, DbStaData.updated, DbStaData.isSignal, DbStaData.lastUpdated FROM DbStaData""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1),
      cursor.getDouble(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getDouble(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getDouble(19),
      cursor.getDouble(20),
      cursor.getDouble(21),
      cursor.getDouble(22),
      cursor.getDouble(23),
      cursor.getLong(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getLong(27)!!,
      cursor.getLong(28)!!
    )
  }

  public fun getAllStaData(): Query<DbStaData> = getAllStaData(::DbStaData)

  /**
   * Same columns and mapping as getAllStaData, but limited to rows whose isSignal equals 1; rows
   * holding 0 or any other value are left out. Because it listens on the whole DbStaData table,
   * any write there marks it for refresh, including an insertStaData call for a non-signal row.
   */
  public fun <T : Any> getSignals(mapper: (
    symbol: String,
    close: Double?,
    open: Double?,
    buySignal: String?,
    buyReason: String?,
    sellSignal: String?,
    sellReason: String?,
    maxGain: Double?,
    maxGainReason: String?,
    adjPeriods: String?,
    f1: Long?,
    f2: Long?,
    f3: Long?,
    f4: Long?,
    f5: Long?,
    f6: Long?,
    f7: Long?,
    f8: Long?,
    f9: Long?,
    high: Double?,
    low: Double?,
    volume: Double?,
    yearHigh: Double?,
    yearLow: Double?,
    status: Long?,
    exchange: String?,
    updated: String?,
    isSignal: Long,
    lastUpdated: Long,
  ) -> T): Query<T> = Query(1962346404, arrayOf("DbStaData"), driver, "Fms.sq", "getSignals",
      """SELECT DbStaData.symbol, DbStaData.close, DbStaData.open, DbStaData.buySignal, DbStaData.buyReason, DbStaData.sellSignal, DbStaData.sellReason, DbStaData.maxGain, DbStaData.maxGainReason, DbStaData.adjPeriods, DbStaData.f1, DbStaData.f2, DbStaData.f3, DbStaData.f4, DbStaData.f5, DbStaData.f6, DbStaData.f7, DbStaData.f8, DbStaData.f9, DbStaData.high, DbStaData.low, DbStaData.volume, DbStaData.yearHigh, DbStaData.yearLow, DbStaData.status, DbStaData.exchange, DbStaData.updated, DbStaData.isSignal, DbStaData.lastUpdated FROM DbStaData WHERE isSignal = 1""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1),
      cursor.getDouble(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getDouble(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getDouble(19),
      cursor.getDouble(20),
      cursor.getDouble(21),
      cursor.getDouble(22),
      cursor.getDouble(23),
      cursor.getLong(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getLong(27)!!,
      cursor.getLong(28)!!
    )
  }

  public fun getSignals(): Query<DbStaData> = getSignals(::DbStaData)

  /**
   * Positions 0 id, 1 userId, 2 alertTypeId, 7 enabled, 8 symbol and 13 lastUpdated are required
   * and unwrapped with !!; the others may be null. Rows are sorted by created, newest first.
   * SQLite ranks NULL below every value, so alerts without a created value come last. The sort
   * compares text, so it follows time only if every created string uses the same fixed-width
   * format.
   */
  public fun <T : Any> getFmsAlerts(userId: String, mapper: (
    id: Long,
    userId: String,
    alertTypeId: Long,
    comparator: Long?,
    userValue: Double?,
    parameter1: String?,
    parameter2: String?,
    enabled: Long,
    symbol: String,
    created: String?,
    updated: String?,
    note: String?,
    direction: Long?,
    lastUpdated: Long,
  ) -> T): Query<T> = GetFmsAlertsQuery(userId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getDouble(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getLong(13)!!
    )
  }

  public fun getFmsAlerts(userId: String): Query<DbFmsAlert> = getFmsAlerts(userId, ::DbFmsAlert)

  /**
   * Filters on one tname, one language and any of the given categories. With category = [A, B] the
   * WHERE clause becomes tname = ? AND category IN (?, ?) AND language = ?, and four values are
   * bound in that order: tname, A, B, language. Only parent (position 5) may be null.
   */
  public fun <T : Any> getFmsCodes(
    tname: String,
    category: Collection<String>,
    language: String,
    mapper: (
      tname: String,
      category: String,
      code: String,
      language: String,
      descript: String,
      parent: String?,
    ) -> T,
  ): Query<T> = GetFmsCodesQuery(tname, category, language) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)
    )
  }

  public fun getFmsCodes(
    tname: String,
    category: Collection<String>,
    language: String,
  ): Query<DbFmsCode> = getFmsCodes(tname, category, language, ::DbFmsCode)

  /**
   * Returns closing prices for several symbols on or after tdate. Rows are sorted by tdate alone,
   * so rows of different symbols are interleaved, and callers that draw one line per symbol must
   * group them. tdate is compared as text.
   */
  public fun <T : Any> getSparklineData(
    symbol: Collection<String>,
    tdate: String,
    mapper: (
      symbol: String,
      tdate: String,
      close: Double?,
    ) -> T,
  ): Query<T> = GetSparklineDataQuery(symbol, tdate) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)
    )
  }

  public fun getSparklineData(symbol: Collection<String>, tdate: String): Query<DbSparklineData> =
      getSparklineData(symbol, tdate, ::DbSparklineData)

  /**
   * All eight columns are unwrapped with !!, the three doubles included, so a NULL anywhere in a
   * stored mover row throws during mapping. Rows of the requested type come sorted by market and
   * then rk, which gives one ranked block per market.
   */
  public fun <T : Any> getMarketMovers(type: String, mapper: (
    market: String,
    rk: Long,
    type: String,
    symbol: String,
    name: String,
    price: Double,
    chg: Double,
    pct: Double,
  ) -> T): Query<T> = GetMarketMoversQuery(type) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getDouble(7)!!
    )
  }

  public fun getMarketMovers(type: String): Query<DbMarketMover> = getMarketMovers(type,
      ::DbMarketMover)

  /**
   * label (1) and lastClose (4) may be null; every other column is required. Rows are sorted by
   * rank and then label. Within the same rank, a NULL label sorts before any non-null label.
   */
  public fun <T : Any> getBenchmarks(language: String, mapper: (
    symbol: String,
    label: String?,
    edate: String,
    close: Double,
    lastClose: Double?,
    yearHigh: Double,
    yearLow: Double,
    rank: Long,
    language: String,
  ) -> T): Query<T> = GetBenchmarksQuery(language) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getDouble(4),
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!
    )
  }

  public fun getBenchmarks(language: String): Query<DbBenchmark> = getBenchmarks(language,
      ::DbBenchmark)

  /**
   * A null symbol returns history for every symbol; a non-null symbol limits rows to that one. In
   * both cases only rows with edate at or after sinceDate are kept, compared as text, sorted by
   * symbol and then edate.
   */
  public fun <T : Any> getBenchmarkHistory(
    symbol: String?,
    sinceDate: String,
    mapper: (
      symbol: String,
      edate: String,
      close: Double,
    ) -> T,
  ): Query<T> = GetBenchmarkHistoryQuery(symbol, sinceDate) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!
    )
  }

  public fun getBenchmarkHistory(symbol: String?, sinceDate: String): Query<DbBenchmarkHistory> =
      getBenchmarkHistory(symbol, sinceDate, ::DbBenchmarkHistory)

  /**
   * Returns every CountryEntity row in all languages, sorted by name. There is no language filter,
   * so a country stored in two languages appears twice. Only code (0), name (2) and language (3)
   * are required.
   */
  public fun <T : Any> getCountries(mapper: (
    code: String,
    categoryCode: String?,
    name: String,
    language: String,
    description: String?,
    latitude: Double?,
    longitude: Double?,
    population: Long?,
    area: Double?,
    continent: String?,
    geojson: String?,
    createdAt: String?,
    modifiedAt: String?,
  ) -> T): Query<T> = Query(493607448, arrayOf("CountryEntity"), driver, "Fms.sq", "getCountries",
      """SELECT CountryEntity.code, CountryEntity.categoryCode, CountryEntity.name, CountryEntity.language, CountryEntity.description, CountryEntity.latitude, CountryEntity.longitude, CountryEntity.population, CountryEntity.area, CountryEntity.continent, CountryEntity.geojson, CountryEntity.createdAt, CountryEntity.modifiedAt FROM CountryEntity ORDER BY name""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getLong(7),
      cursor.getDouble(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)
    )
  }

  /**
   * Maps straight into CountryEntity, so that constructor's parameter order must match the
   * thirteen columns read above.
   */
  public fun getCountries(): Query<CountryEntity> = getCountries(::CountryEntity)

  /**
   * Uses INSERT OR REPLACE: if the new row clashes with a uniqueness constraint of
   * DbWatchListType, SQLite deletes the old row and inserts this one. Calling it again with the
   * same key therefore updates the row rather than failing. The return value is the driver's
   * affected-row result.
   */
  public fun insertWatchListType(
    code: String,
    language: String,
    descript: String,
  ): QueryResult<Long> {
    // The integer identifies the statement, so the driver can reuse its prepared form across
    // calls. The trailing 3 is the number of ? placeholders and must equal the number of binds in
    // the lambda.
    val result = driver.execute(-407217025, """
        |INSERT OR REPLACE INTO DbWatchListType(code, language, descript)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          // Binding is zero-based and positional: each parameterIndex++ fills the next ? in the
          // SQL. Reordering the bind calls would store values in the wrong columns, with no error
          // when the types agree.
          var parameterIndex = 0
          bindString(parameterIndex++, code)
          bindString(parameterIndex++, language)
          bindString(parameterIndex++, descript)
        }
    // Runs after the write so that queries listening on DbWatchListType, such as those built by
    // getWatchListTypes, re-run and see the new row.
    notifyQueries(-407217025) { emit ->
      emit("DbWatchListType")
    }
    return result
  }

  /**
   * Deletes every watch list type stored for one language. A language with no rows deletes nothing
   * and raises no error.
   */
  public fun deleteWatchListTypes(language: String): QueryResult<Long> {
    val result = driver.execute(1840637766, """DELETE FROM DbWatchListType WHERE language = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, language)
        }
    notifyQueries(1840637766) { emit ->
      emit("DbWatchListType")
    }
    return result
  }

  /**
   * The four nullable columns bind SQL NULL when given null, and getWatchList returns them as
   * null. Eight placeholders take eight binds in the INSERT's column order.
   */
  public fun insertWatchListItem(
    userId: String,
    typeCode: String,
    symbol: String,
    note: String,
    typeDescription: String?,
    name: String?,
    shortname: String?,
    exchange: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-407549864, """
        |INSERT OR REPLACE INTO DbWatchListItem(userId, typeCode, symbol, note, typeDescription, name, shortname, exchange)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          var parameterIndex = 0
          bindString(parameterIndex++, userId)
          bindString(parameterIndex++, typeCode)
          bindString(parameterIndex++, symbol)
          bindString(parameterIndex++, note)
          bindString(parameterIndex++, typeDescription)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, shortname)
          bindString(parameterIndex++, exchange)
        }
    notifyQueries(-407549864) { emit ->
      emit("DbWatchListItem")
    }
    return result
  }

  /**
   * Removes every watch list item of one user across all type codes. Other users' rows are kept.
   */
  public fun deleteWatchList(userId: String): QueryResult<Long> {
    val result = driver.execute(-589291277, """DELETE FROM DbWatchListItem WHERE userId = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, userId)
        }
    notifyQueries(-589291277) { emit ->
      emit("DbWatchListItem")
    }
    return result
  }

  /**
   * Deletes only the row whose user, type code and symbol all match. The same symbol stored under
   * another type code is kept.
   */
  public fun deleteWatchListItem(
    userId: String,
    typeCode: String,
    symbol: String,
  ): QueryResult<Long> {
    val result = driver.execute(1028873894, """DELETE FROM DbWatchListItem WHERE userId = ? AND typeCode = ? AND symbol = ?""",
        3) {
          var parameterIndex = 0
          bindString(parameterIndex++, userId)
          bindString(parameterIndex++, typeCode)
          bindString(parameterIndex++, symbol)
        }
    notifyQueries(1028873894) { emit ->
      emit("DbWatchListItem")
    }
    return result
  }

  /**
   * Nullable statistics bind NULL, and getSymbolStats returns them as null; lastUpdated is
   * required. The REPLACE behaviour lets a refresh overwrite a symbol's earlier row wherever the
   * table's uniqueness rules cover it.
   */
  public fun insertSymbolStat(
    symbol: String,
    close: Double?,
    volume: Double?,
    marketcap: Double?,
    performance7day: Double?,
    performance21day: Double?,
    performanceytd: Double?,
    lastUpdated: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1034472820, """
        |INSERT OR REPLACE INTO DbSymbolStats(symbol, close, volume, marketcap, performance7day, performance21day, performanceytd, lastUpdated)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          var parameterIndex = 0
          bindString(parameterIndex++, symbol)
          bindDouble(parameterIndex++, close)
          bindDouble(parameterIndex++, volume)
          bindDouble(parameterIndex++, marketcap)
          bindDouble(parameterIndex++, performance7day)
          bindDouble(parameterIndex++, performance21day)
          bindDouble(parameterIndex++, performanceytd)
          bindLong(parameterIndex++, lastUpdated)
        }
    notifyQueries(1034472820) { emit ->
      emit("DbSymbolStats")
    }
    return result
  }

  /**
   * Binds 29 values in the order of the column list. Each bindDouble, bindString or bindLong must
   * match the type the reading mappers expect at that position. isSignal decides whether
   * getSignals returns the row (only when it is 1) and whether deleteAllSignals removes it.
   */
  public fun insertStaData(
    symbol: String,
    close: Double?,
    open: Double?,
    buySignal: String?,
    buyReason: String?,
    sellSignal: String?,
    sellReason: String?,
    maxGain: Double?,
    maxGainReason: String?,
    adjPeriods: String?,
    f1: Long?,
    f2: Long?,
    f3: Long?,
    f4: Long?,
    f5: Long?,
    f6: Long?,
    f7: Long?,
    f8: Long?,
    f9: Long?,
    high: Double?,
    low: Double?,
    volume: Double?,
    yearHigh: Double?,
    yearLow: Double?,
    status: Long?,
    exchange: String?,
    updated: String?,
    isSignal: Long,
    lastUpdated: Long,
  ): QueryResult<Long> {
    // 29 is the placeholder count across the three VALUES lines: 10 + 9 + 10.
    val result = driver.execute(435708290, """
        |INSERT OR REPLACE INTO DbStaData(
        |    symbol, close, open, buySignal, buyReason, sellSignal, sellReason, maxGain, maxGainReason, adjPeriods,
        |    f1, f2, f3, f4, f5, f6, f7, f8, f9,
        |    high, low, volume, yearHigh, yearLow, status, exchange, updated, isSignal, lastUpdated
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 29) {
          var parameterIndex = 0
          bindString(parameterIndex++, symbol)
          bindDouble(parameterIndex++, close)
          bindDouble(parameterIndex++, open)
          bindString(parameterIndex++, buySignal)
          bindString(parameterIndex++, buyReason)
          bindString(parameterIndex++, sellSignal)
          bindString(parameterIndex++, sellReason)
          bindDouble(parameterIndex++, maxGain)
          bindString(parameterIndex++, maxGainReason)
          bindString(parameterIndex++, adjPeriods)
          bindLong(parameterIndex++, f1)
          bindLong(parameterIndex++, f2)
          bindLong(parameterIndex++, f3)
          bindLong(parameterIndex++, f4)
          bindLong(parameterIndex++, f5)
          bindLong(parameterIndex++, f6)
          bindLong(parameterIndex++, f7)
          bindLong(parameterIndex++, f8)
          bindLong(parameterIndex++, f9)
          bindDouble(parameterIndex++, high)
          bindDouble(parameterIndex++, low)
          bindDouble(parameterIndex++, volume)
          bindDouble(parameterIndex++, yearHigh)
          bindDouble(parameterIndex++, yearLow)
          bindLong(parameterIndex++, status)
          bindString(parameterIndex++, exchange)
          bindString(parameterIndex++, updated)
          bindLong(parameterIndex++, isSignal)
          bindLong(parameterIndex++, lastUpdated)
        }
    // One notification on DbStaData refreshes queries from getStaData, getAllStaData and
    // getSignals alike.
    notifyQueries(435708290) { emit ->
      emit("DbStaData")
    }
    return result
  }

  /**
   * Deletes only rows with isSignal = 1 and keeps the other DbStaData rows. The SQL has no
   * placeholders, so it passes a parameter count of 0 and no binder.
   */
  public fun deleteAllSignals(): QueryResult<Long> {
    val result = driver.execute(-1786035260, """DELETE FROM DbStaData WHERE isSignal = 1""", 0)
    notifyQueries(-1786035260) { emit ->
      emit("DbStaData")
    }
    return result
  }

  /**
   * id is nullable and binds NULL when null. All 14 values are bound in the column order of the
   * INSERT. deleteFmsAlertByIdZero separately removes rows whose id is 0.
   */
  public fun insertFmsAlert(
    id: Long?,
    userId: String,
    alertTypeId: Long,
    comparator: Long?,
    userValue: Double?,
    parameter1: String?,
    parameter2: String?,
    enabled: Long,
    symbol: String,
    created: String?,
    updated: String?,
    note: String?,
    direction: Long?,
    lastUpdated: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1964333160, """
        |INSERT OR REPLACE INTO DbFmsAlert(
        |    id, userId, alertTypeId, comparator, userValue, parameter1, parameter2, enabled, symbol, created, updated, note, direction, lastUpdated
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
          bindString(parameterIndex++, userId)
          bindLong(parameterIndex++, alertTypeId)
          bindLong(parameterIndex++, comparator)
          bindDouble(parameterIndex++, userValue)
          bindString(parameterIndex++, parameter1)
          bindString(parameterIndex++, parameter2)
          bindLong(parameterIndex++, enabled)
          bindString(parameterIndex++, symbol)
          bindString(parameterIndex++, created)
          bindString(parameterIndex++, updated)
          bindString(parameterIndex++, note)
          bindLong(parameterIndex++, direction)
          bindLong(parameterIndex++, lastUpdated)
        }
    notifyQueries(-1964333160) { emit ->
      emit("DbFmsAlert")
    }
    return result
  }

  /**
   * Deletes by id alone; userId is not checked.
   */
  public fun deleteFmsAlert(id: Long): QueryResult<Long> {
    val result = driver.execute(-1045473142, """DELETE FROM DbFmsAlert WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
        }
    notifyQueries(-1045473142) { emit ->
      emit("DbFmsAlert")
    }
    return result
  }

  /**
   * Removes rows with id 0 for one symbol and alert type. Rows with other ids, and id-0 rows of
   * other symbols or types, are kept. The 0 is written into the SQL, so only the two ? are bound.
   */
  public fun deleteFmsAlertByIdZero(symbol: String, alertTypeId: Long): QueryResult<Long> {
    val result = driver.execute(1624778820, """DELETE FROM DbFmsAlert WHERE id = 0 AND symbol = ? AND alertTypeId = ?""",
        2) {
          var parameterIndex = 0
          bindString(parameterIndex++, symbol)
          bindLong(parameterIndex++, alertTypeId)
        }
    notifyQueries(1624778820) { emit ->
      emit("DbFmsAlert")
    }
    return result
  }

  /**
   * parent may be null; the other five columns are required text. The REPLACE behaviour lets a
   * reload overwrite existing codes under the table's uniqueness rules.
   */
  public fun insertFmsCode(
    tname: String,
    category: String,
    code: String,
    language: String,
    descript: String,
    parent: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1599264817, """
        |INSERT OR REPLACE INTO DbFmsCode(tname, category, code, language, descript, parent)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, tname)
          bindString(parameterIndex++, category)
          bindString(parameterIndex++, code)
          bindString(parameterIndex++, language)
          bindString(parameterIndex++, descript)
          bindString(parameterIndex++, parent)
        }
    notifyQueries(1599264817) { emit ->
      emit("DbFmsCode")
    }
    return result
  }

  /**
   * Uses the same filter as getFmsCodes, so for the same arguments it deletes exactly the rows
   * that query would return.
   */
  public fun deleteFmsCodes(
    tname: String,
    category: Collection<String>,
    language: String,
  ): QueryResult<Long> {
    // createArguments builds a parenthesised list with one ? per category. The SQL text therefore
    // changes with the collection's size, which is why execute gets a null identifier and no
    // prepared statement is reused.
    val categoryIndexes = createArguments(count = category.size)
    // The parameter count is 2 + category.size. With three categories, five values are bound:
    // tname, the three categories in iteration order, then language.
    val result = driver.execute(null, """DELETE FROM DbFmsCode WHERE tname = ? AND category IN $categoryIndexes AND language = ?""",
        2 + category.size) {
          var parameterIndex = 0
          bindString(parameterIndex++, tname)
          for (category_ in category) {
              bindString(parameterIndex++, category_)
          }
          bindString(parameterIndex++, language)
        }
    // Notification still uses a fixed integer. Listeners are found by the emitted table name
    // DbFmsCode, so getFmsCodes queries refresh whatever categories they hold.
    notifyQueries(-1043538092) { emit ->
      emit("DbFmsCode")
    }
    return result
  }

  /**
   * close may be null; symbol and tdate are required. The REPLACE behaviour overwrites a stored
   * point where the table's uniqueness rules cover symbol and date.
   */
  public fun insertSparklineData(
    symbol: String,
    tdate: String,
    close: Double?,
  ): QueryResult<Long> {
    val result = driver.execute(-1812267725, """
        |INSERT OR REPLACE INTO DbSparklineData(symbol, tdate, close)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, symbol)
          bindString(parameterIndex++, tdate)
          bindDouble(parameterIndex++, close)
        }
    notifyQueries(-1812267725) { emit ->
      emit("DbSparklineData")
    }
    return result
  }

  /**
   * Drops one symbol's rows dated strictly before tdate, comparing text. getSparklineData keeps
   * tdate >= ?, so with the same cutoff this keeps exactly the rows that query returns; a row
   * dated on the cutoff survives.
   */
  public fun deleteSparklineData(symbol: String, tdate: String): QueryResult<Long> {
    val result = driver.execute(-375843967, """DELETE FROM DbSparklineData WHERE symbol = ? AND tdate < ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, symbol)
          bindString(parameterIndex++, tdate)
        }
    notifyQueries(-375843967) { emit ->
      emit("DbSparklineData")
    }
    return result
  }

  /**
   * Every value is required, matching the all-!! mapping in getMarketMovers.
   */
  public fun insertMarketMover(
    market: String,
    rk: Long,
    type: String,
    symbol: String,
    name: String,
    price: Double,
    chg: Double,
    pct: Double,
  ): QueryResult<Long> {
    val result = driver.execute(-1681603715, """
        |INSERT OR REPLACE INTO DbMarketMover(market, rk, type, symbol, name, price, chg, pct)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          var parameterIndex = 0
          bindString(parameterIndex++, market)
          bindLong(parameterIndex++, rk)
          bindString(parameterIndex++, type)
          bindString(parameterIndex++, symbol)
          bindString(parameterIndex++, name)
          bindDouble(parameterIndex++, price)
          bindDouble(parameterIndex++, chg)
          bindDouble(parameterIndex++, pct)
        }
    notifyQueries(-1681603715) { emit ->
      emit("DbMarketMover")
    }
    return result
  }

  /**
   * Clears the movers of one type across all markets, leaving other types in place.
   */
  public fun deleteMarketMoversByType(type: String): QueryResult<Long> {
    val result = driver.execute(1704199897, """DELETE FROM DbMarketMover WHERE type = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, type)
        }
    notifyQueries(1704199897) { emit ->
      emit("DbMarketMover")
    }
    return result
  }

  /**
   * Empties DbMarketMover for every type and market. It binds no parameters.
   */
  public fun deleteAllMarketMovers(): QueryResult<Long> {
    val result = driver.execute(-977710123, """DELETE FROM DbMarketMover""", 0)
    notifyQueries(-977710123) { emit ->
      emit("DbMarketMover")
    }
    return result
  }

  /**
   * label and lastClose may be null; the rest are required, matching getBenchmarks. language is a
   * stored column, so deleteBenchmarks can clear one language's set.
   */
  public fun insertBenchmark(
    symbol: String,
    label: String?,
    edate: String,
    close: Double,
    lastClose: Double?,
    yearHigh: Double,
    yearLow: Double,
    rank: Long,
    language: String,
  ): QueryResult<Long> {
    val result = driver.execute(1939851925, """
        |INSERT OR REPLACE INTO DbBenchmark(symbol, label, edate, close, lastClose, yearHigh, yearLow, rank, language)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, symbol)
          bindString(parameterIndex++, label)
          bindString(parameterIndex++, edate)
          bindDouble(parameterIndex++, close)
          bindDouble(parameterIndex++, lastClose)
          bindDouble(parameterIndex++, yearHigh)
          bindDouble(parameterIndex++, yearLow)
          bindLong(parameterIndex++, rank)
          bindString(parameterIndex++, language)
        }
    notifyQueries(1939851925) { emit ->
      emit("DbBenchmark")
    }
    return result
  }

  /**
   * Removes the benchmarks of one language only.
   */
  public fun deleteBenchmarks(language: String): QueryResult<Long> {
    val result = driver.execute(-1732918032, """DELETE FROM DbBenchmark WHERE language = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, language)
        }
    notifyQueries(-1732918032) { emit ->
      emit("DbBenchmark")
    }
    return result
  }

  /**
   * All three values are required. Rows are read back through getBenchmarkHistory, which listens
   * on DbBenchmarkHistory.
   */
  public fun insertBenchmarkHistory(
    symbol: String,
    edate: String,
    close: Double,
  ): QueryResult<Long> {
    val result = driver.execute(-915369921, """
        |INSERT OR REPLACE INTO DbBenchmarkHistory(symbol, edate, close)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, symbol)
          bindString(parameterIndex++, edate)
          bindDouble(parameterIndex++, close)
        }
    notifyQueries(-915369921) { emit ->
      emit("DbBenchmarkHistory")
    }
    return result
  }

  /**
   * Notifies listeners on CountryEntity, the table getCountries registered through the Query
   * factory. The REPLACE behaviour overwrites a country wherever the table's uniqueness rules
   * cover it.
   */
  public fun insertCountry(
    code: String,
    categoryCode: String?,
    name: String,
    language: String,
    description: String?,
    latitude: Double?,
    longitude: Double?,
    population: Long?,
    area: Double?,
    continent: String?,
    geojson: String?,
    createdAt: String?,
    modifiedAt: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-116043837, """
        |INSERT OR REPLACE INTO CountryEntity(code, categoryCode, name, language, description, latitude, longitude, population, area, continent, geojson, createdAt, modifiedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          var parameterIndex = 0
          bindString(parameterIndex++, code)
          bindString(parameterIndex++, categoryCode)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, language)
          bindString(parameterIndex++, description)
          bindDouble(parameterIndex++, latitude)
          bindDouble(parameterIndex++, longitude)
          bindLong(parameterIndex++, population)
          bindDouble(parameterIndex++, area)
          bindString(parameterIndex++, continent)
          bindString(parameterIndex++, geojson)
          bindString(parameterIndex++, createdAt)
          bindString(parameterIndex++, modifiedAt)
        }
    notifyQueries(-116043837) { emit ->
      emit("CountryEntity")
    }
    return result
  }

  /**
   * Holds the language bound into its SELECT; execute runs the SQL each time the Query is
   * executed, so results show the table at that moment. addListener and removeListener tie
   * refreshes to DbWatchListType, the same name the writes emit.
   */
  private inner class GetWatchListTypesQuery<out T : Any>(
    public val language: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbWatchListType", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbWatchListType", listener = listener)
    }

    /**
     * One placeholder, bound to the language captured when the Query was built.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1038866573, """SELECT code, descript FROM DbWatchListType WHERE language = ? ORDER BY code""",
            mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, language)
    }

    /**
     * Label returned when the Query is printed, made of the query file name and the query name.
     */
    override fun toString(): String = "Fms.sq:getWatchListTypes"
  }

  /**
   * Keeps the userId for its one placeholder and listens on DbWatchListItem, so inserts or deletes
   * for any user refresh it.
   */
  private inner class GetWatchListQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbWatchListItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbWatchListItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1029982042, """SELECT DbWatchListItem.userId, DbWatchListItem.typeCode, DbWatchListItem.symbol, DbWatchListItem.note, DbWatchListItem.typeDescription, DbWatchListItem.name, DbWatchListItem.shortname, DbWatchListItem.exchange FROM DbWatchListItem WHERE userId = ?""",
            mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, userId)
    }

    override fun toString(): String = "Fms.sq:getWatchList"
  }

  /**
   * Keeps the symbol collection itself, and the IN list is built from it on each execute. A later
   * execution therefore uses the collection's contents at that time.
   */
  private inner class GetSymbolStatsQuery<out T : Any>(
    public val symbol: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbSymbolStats", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbSymbolStats", listener = listener)
    }

    /**
     * Builds one ? per symbol on every execute and binds the symbols in iteration order. Because
     * the SQL text depends on the count, the identifier is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val symbolIndexes = createArguments(count = symbol.size)
      return driver.executeQuery(null, """SELECT DbSymbolStats.symbol, DbSymbolStats.close, DbSymbolStats.volume, DbSymbolStats.marketcap, DbSymbolStats.performance7day, DbSymbolStats.performance21day, DbSymbolStats.performanceytd, DbSymbolStats.lastUpdated FROM DbSymbolStats WHERE symbol IN $symbolIndexes""",
          mapper, symbol.size) {
        var parameterIndex = 0
        for (symbol_ in symbol) {
            bindString(parameterIndex++, symbol_)
        }
      }
    }

    override fun toString(): String = "Fms.sq:getSymbolStats"
  }

  /**
   * Same per-call IN-list scheme as GetSymbolStatsQuery, over DbStaData, and it listens on that
   * table.
   */
  private inner class GetStaDataQuery<out T : Any>(
    public val symbol: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbStaData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbStaData", listener = listener)
    }

    /**
     * The parameter count equals symbol.size because the symbols are the only placeholders.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val symbolIndexes = createArguments(count = symbol.size)
      return driver.executeQuery(null, """SELECT DbStaData.symbol, DbStaData.close, DbStaData.open, DbStaData.buySignal, DbStaData.buyReason, DbStaData.sellSignal, DbStaData.sellReason, DbStaData.maxGain, DbStaData.maxGainReason, DbStaData.adjPeriods, DbStaData.f1, DbStaData.f2, DbStaData.f3, DbStaData.f4, DbStaData.f5, DbStaData.f6, DbStaData.f7, DbStaData.f8, DbStaData.f9, DbStaData.high, DbStaData.low, DbStaData.volume, DbStaData.yearHigh, DbStaData.yearLow, DbStaData.status, DbStaData.exchange, DbStaData.updated, DbStaData.isSignal, DbStaData.lastUpdated FROM DbStaData WHERE symbol IN $symbolIndexes""",
          mapper, symbol.size) {
        var parameterIndex = 0
        for (symbol_ in symbol) {
            bindString(parameterIndex++, symbol_)
        }
      }
    }

    override fun toString(): String = "Fms.sq:getStaData"
  }

  /**
   * Listens on DbFmsAlert. Writes from insertFmsAlert and both delete methods make it re-run,
   * whichever user they touched.
   */
  private inner class GetFmsAlertsQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbFmsAlert", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbFmsAlert", listener = listener)
    }

    /**
     * The ORDER BY created DESC here gives getFmsAlerts its newest-first order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1509380316, """SELECT DbFmsAlert.id, DbFmsAlert.userId, DbFmsAlert.alertTypeId, DbFmsAlert.comparator, DbFmsAlert.userValue, DbFmsAlert.parameter1, DbFmsAlert.parameter2, DbFmsAlert.enabled, DbFmsAlert.symbol, DbFmsAlert.created, DbFmsAlert.updated, DbFmsAlert.note, DbFmsAlert.direction, DbFmsAlert.lastUpdated FROM DbFmsAlert WHERE userId = ? ORDER BY created DESC""",
            mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, userId)
    }

    override fun toString(): String = "Fms.sq:getFmsAlerts"
  }

  /**
   * Holds three filter values. tname and language each fill one fixed placeholder, and category
   * expands into the IN list.
   */
  private inner class GetFmsCodesQuery<out T : Any>(
    public val tname: String,
    public val category: Collection<String>,
    public val language: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbFmsCode", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbFmsCode", listener = listener)
    }

    /**
     * The bind order must follow the SQL: tname first, then each category, then language last, for
     * 2 + category.size parameters.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val categoryIndexes = createArguments(count = category.size)
      return driver.executeQuery(null, """SELECT DbFmsCode.tname, DbFmsCode.category, DbFmsCode.code, DbFmsCode.language, DbFmsCode.descript, DbFmsCode.parent FROM DbFmsCode WHERE tname = ? AND category IN $categoryIndexes AND language = ?""",
          mapper, 2 + category.size) {
        var parameterIndex = 0
        bindString(parameterIndex++, tname)
        for (category_ in category) {
            bindString(parameterIndex++, category_)
        }
        bindString(parameterIndex++, language)
      }
    }

    override fun toString(): String = "Fms.sq:getFmsCodes"
  }

  /**
   * Holds the symbols for the IN list and the cutoff date, and listens on DbSparklineData.
   */
  private inner class GetSparklineDataQuery<out T : Any>(
    public val symbol: Collection<String>,
    public val tdate: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbSparklineData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbSparklineData", listener = listener)
    }

    /**
     * The IN list comes first and tdate last, so the symbols are bound before the date; the count
     * is symbol.size + 1. GetFmsCodesQuery places one fixed value on each side of its list
     * instead.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val symbolIndexes = createArguments(count = symbol.size)
      return driver.executeQuery(null, """SELECT DbSparklineData.symbol, DbSparklineData.tdate, DbSparklineData.close FROM DbSparklineData WHERE symbol IN $symbolIndexes AND tdate >= ? ORDER BY tdate ASC""",
          mapper, symbol.size + 1) {
        var parameterIndex = 0
        for (symbol_ in symbol) {
            bindString(parameterIndex++, symbol_)
        }
        bindString(parameterIndex++, tdate)
      }
    }

    override fun toString(): String = "Fms.sq:getSparklineData"
  }

  /**
   * Holds the mover type and listens on DbMarketMover, which is touched by the insert and by both
   * delete methods.
   */
  private inner class GetMarketMoversQuery<out T : Any>(
    public val type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbMarketMover", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbMarketMover", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(275577845, """SELECT DbMarketMover.market, DbMarketMover.rk, DbMarketMover.type, DbMarketMover.symbol, DbMarketMover.name, DbMarketMover.price, DbMarketMover.chg, DbMarketMover.pct FROM DbMarketMover WHERE type = ? ORDER BY market, rk""",
            mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, type)
    }

    override fun toString(): String = "Fms.sq:getMarketMovers"
  }

  /**
   * Holds the language filter and listens on DbBenchmark.
   */
  private inner class GetBenchmarksQuery<out T : Any>(
    public val language: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbBenchmark", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbBenchmark", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1785537437, """SELECT DbBenchmark.symbol, DbBenchmark.label, DbBenchmark.edate, DbBenchmark.close, DbBenchmark.lastClose, DbBenchmark.yearHigh, DbBenchmark.yearLow, DbBenchmark.rank, DbBenchmark.language FROM DbBenchmark WHERE language = ? ORDER BY rank, label""",
            mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, language)
    }

    override fun toString(): String = "Fms.sq:getBenchmarks"
  }

  /**
   * symbol is nullable, and the null case selects every symbol. sinceDate is the inclusive lower
   * bound on edate.
   */
  private inner class GetBenchmarkHistoryQuery<out T : Any>(
    public val symbol: String?,
    public val sinceDate: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbBenchmarkHistory", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbBenchmarkHistory", listener = listener)
    }

    /**
     * The operator is chosen per call. With a null symbol the clause is symbol IS ? OR ? IS NULL;
     * both ? get NULL, so ? IS NULL holds and every symbol passes. With symbol X it is symbol = ?
     * OR ? IS NULL, the second ? is X, and only rows for X pass. Because the text varies, the
     * identifier is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DbBenchmarkHistory.symbol, DbBenchmarkHistory.edate, DbBenchmarkHistory.close FROM DbBenchmarkHistory
    |WHERE (symbol ${ if (symbol == null) "IS" else "=" } ? OR ? IS NULL)
    |AND edate >= ?
    |ORDER BY symbol, edate
    """.trimMargin(), mapper, 3) {
      // symbol is bound twice, once for each ? in the first clause, and sinceDate fills the third.
      var parameterIndex = 0
      bindString(parameterIndex++, symbol)
      bindString(parameterIndex++, symbol)
      bindString(parameterIndex++, sinceDate)
    }

    override fun toString(): String = "Fms.sq:getBenchmarkHistory"
  }
}
