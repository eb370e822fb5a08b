/*
 * Reads and writes the locally stored dashboard data through a SqlDriver: per-user stats,
 * portfolio summary and holdings, plus shared market data and exchange rates. Each read builds a
 * lazy Query whose cursor columns are passed by index to a mapper lambda, and the SQL only runs
 * when that Query is executed. Each write runs its statement and then calls notifyQueries with the
 * affected table's name. Listeners that the reads registered on that same table name are then told
 * to re-run. Every read comes in two overloads: a generic one taking a mapper, and one that builds
 * the matching Db data class.
 */
package com.brinorel.lifecompanion.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies notifyQueries and transaction support, and the driver passed here is the
 * one every query and write below uses.
 */
public class DashboardQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 13 must follow the column order of the SELECT in GetStatsQuery. Every
   * column except trialDaysLeft (index 11) is force-unwrapped with !!, so a NULL in any other
   * column throws NullPointerException while the row is mapped.
   */
  public fun <T : Any> getStats(userId: String, mapper: (
    userId: String,
    totalBalance: Double,
    monthlyReturn: Double,
    yearlyReturn: Double,
    activeAccounts: Long,
    totalInvested: Double,
    transCnt: Long,
    alertCnt: Long,
    bestPerformer: String,
    worstPerformer: String,
    mostTraded: String,
    trialDaysLeft: Long?,
    isTrialActive: Long,
    lastUpdated: Long,
  ) -> T): Query<T> = GetStatsQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  /**
   * Wraps each row in DbDashboardStats. The lambda names its first argument userId_ so it does not
   * shadow the method's userId parameter.
   */
  public fun getStats(userId: String): Query<DbDashboardStats> = getStats(userId) { userId_,
      totalBalance, monthlyReturn, yearlyReturn, activeAccounts, totalInvested, transCnt, alertCnt,
      bestPerformer, worstPerformer, mostTraded, trialDaysLeft, isTrialActive, lastUpdated ->
    DbDashboardStats(
      userId_,
      totalBalance,
      monthlyReturn,
      yearlyReturn,
      activeAccounts,
      totalInvested,
      transCnt,
      alertCnt,
      bestPerformer,
      worstPerformer,
      mostTraded,
      trialDaysLeft,
      isTrialActive,
      lastUpdated
    )
  }

  /**
   * The six indexes follow the SELECT in GetPortfolioSummaryQuery, and all of them are unwrapped
   * as non-null.
   */
  public fun <T : Any> getPortfolioSummary(userId: String, mapper: (
    userId: String,
    cashValue: Double,
    securityValue: Double,
    totalGain: Double,
    totalInvested: Double,
    lastUpdated: Long,
  ) -> T): Query<T> = GetPortfolioSummaryQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3)!!,
      cursor.getDouble(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun getPortfolioSummary(userId: String): Query<DbPortfolioSummary> =
      getPortfolioSummary(userId) { userId_, cashValue, securityValue, totalGain, totalInvested,
      lastUpdated ->
    DbPortfolioSummary(
      userId_,
      cashValue,
      securityValue,
      totalGain,
      totalInvested,
      lastUpdated
    )
  }

  /**
   * Can yield several rows for one user. Only close (index 6) and pct (index 8) may be NULL, and
   * every other column is unwrapped with !!.
   */
  public fun <T : Any> getHoldings(userId: String, mapper: (
    id: String,
    userId: String,
    symbol: String,
    quantity: Double,
    bookPrice: Double,
    price: Double,
    close: Double?,
    gain: Double,
    pct: Double?,
    settleDate: String,
    accountName: String,
    type: String,
    assetType: String,
    longName: String,
  ) -> T): Query<T> = GetHoldingsQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6),
      cursor.getDouble(7)!!,
      cursor.getDouble(8),
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!
    )
  }

  public fun getHoldings(userId: String): Query<DbPortfolioHoldings> = getHoldings(userId) { id,
      userId_, symbol, quantity, bookPrice, price, close, gain, pct, settleDate, accountName, type,
      assetType, longName ->
    DbPortfolioHoldings(
      id,
      userId_,
      symbol,
      quantity,
      bookPrice,
      price,
      close,
      gain,
      pct,
      settleDate,
      accountName,
      type,
      assetType,
      longName
    )
  }

  /**
   * Takes no parameters, so the base Query factory is used with fixed SQL instead of a dedicated
   * inner class. It is registered on the DbMarketData table name, which matches what
   * insertMarketData and deleteAllMarketData emit.
   */
  public fun <T : Any> getMarketData(mapper: (
    name: String,
    marketValue: String,
    changeText: String,
    trend: String,
  ) -> T): Query<T> = Query(436985157, arrayOf("DbMarketData"), driver, "Dashboard.sq",
      "getMarketData", "SELECT DbMarketData.name, DbMarketData.marketValue, DbMarketData.changeText, DbMarketData.trend FROM DbMarketData") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun getMarketData(): Query<DbMarketData> = getMarketData { name, marketValue, changeText,
      trend ->
    DbMarketData(
      name,
      marketValue,
      changeText,
      trend
    )
  }

  /**
   * Selects only the row whose id is the literal 'current'. insertExchangeRates always writes that
   * same id.
   */
  public fun <T : Any> getExchangeRates(mapper: (
    id: String,
    ratesJson: String,
    lastUpdated: String,
    source: String,
  ) -> T): Query<T> = Query(828149649, arrayOf("DbExchangeRates"), driver, "Dashboard.sq",
      "getExchangeRates", "SELECT DbExchangeRates.id, DbExchangeRates.ratesJson, DbExchangeRates.lastUpdated, DbExchangeRates.source FROM DbExchangeRates WHERE id = 'current'") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun getExchangeRates(): Query<DbExchangeRates> = getExchangeRates { id, ratesJson,
      lastUpdated, source ->
    DbExchangeRates(
      id,
      ratesJson,
      lastUpdated,
      source
    )
  }

  /**
   * INSERT OR REPLACE is SQLite's conflict clause: a row that collides on a unique key is deleted
   * and the new row is written, instead of the statement failing.
   */
  public fun insertStats(
    userId: String,
    totalBalance: Double,
    monthlyReturn: Double,
    yearlyReturn: Double,
    activeAccounts: Long,
    totalInvested: Double,
    transCnt: Long,
    alertCnt: Long,
    bestPerformer: String,
    worstPerformer: String,
    mostTraded: String,
    trialDaysLeft: Long?,
    isTrialActive: Long,
    lastUpdated: Long,
  ): QueryResult<Long> {
    // The 14 passed here is the placeholder count, and it must match the binds below. trimMargin
    // strips each leading "|" so the driver receives plain SQL.
    val result = driver.execute(-92289297, """
        |INSERT OR REPLACE INTO DbDashboardStats(
        |    userId, totalBalance, monthlyReturn, yearlyReturn,
        |    activeAccounts, totalInvested, transCnt, alertCnt,
        |    bestPerformer, worstPerformer, mostTraded, trialDaysLeft, isTrialActive, lastUpdated
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, userId)
          bindDouble(1, totalBalance)
          bindDouble(2, monthlyReturn)
          bindDouble(3, yearlyReturn)
          bindLong(4, activeAccounts)
          bindDouble(5, totalInvested)
          bindLong(6, transCnt)
          bindLong(7, alertCnt)
          bindString(8, bestPerformer)
          bindString(9, worstPerformer)
          bindString(10, mostTraded)
          // trialDaysLeft is nullable, and binding null stores SQL NULL, which is why getStats
          // reads index 11 without !!.
          bindLong(11, trialDaysLeft)
          bindLong(12, isTrialActive)
          bindLong(13, lastUpdated)
        }
    // Uses the same identifier as the execute call. Emitting DbDashboardStats wakes every
    // GetStatsQuery listener; leaving it out would let observers keep showing the old row.
    notifyQueries(-92289297) { emit ->
      emit("DbDashboardStats")
    }
    // Returns the QueryResult produced by the driver's execute, unchanged.
    return result
  }

  /**
   * Removes only the rows for the given userId. If none match, the statement still succeeds and
   * listeners are still notified.
   */
  public fun deleteStats(userId: String): QueryResult<Long> {
    val result = driver.execute(-1110963395, """DELETE FROM DbDashboardStats WHERE userId = ?""", 1) {
          bindString(0, userId)
        }
    notifyQueries(-1110963395) { emit ->
      emit("DbDashboardStats")
    }
    return result
  }

  /**
   * Has no placeholders, so the parameter count is 0 and no binder lambda is passed.
   */
  public fun deleteAllStats(): QueryResult<Long> {
    val result = driver.execute(776143904, """DELETE FROM DbDashboardStats""", 0)
    notifyQueries(776143904) { emit ->
      emit("DbDashboardStats")
    }
    return result
  }

  /**
   * Follows the same pattern as insertStats: six bound values, then DbPortfolioSummary listeners
   * are notified so getPortfolioSummary queries refresh.
   */
  public fun insertPortfolioSummary(
    userId: String,
    cashValue: Double,
    securityValue: Double,
    totalGain: Double,
    totalInvested: Double,
    lastUpdated: Long,
  ): QueryResult<Long> {
    val result = driver.execute(133211374, """
        |INSERT OR REPLACE INTO DbPortfolioSummary(userId, cashValue, securityValue, totalGain, totalInvested, lastUpdated)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, userId)
          bindDouble(1, cashValue)
          bindDouble(2, securityValue)
          bindDouble(3, totalGain)
          bindDouble(4, totalInvested)
          bindLong(5, lastUpdated)
        }
    notifyQueries(133211374) { emit ->
      emit("DbPortfolioSummary")
    }
    return result
  }

  /**
   * Writes one holding per call. Rows already stored for the user that are not written again stay
   * in the table until deleteHoldings removes them.
   */
  public fun insertHolding(
    id: String,
    userId: String,
    symbol: String,
    quantity: Double,
    bookPrice: Double,
    price: Double,
    close: Double?,
    gain: Double,
    pct: Double?,
    settleDate: String,
    accountName: String,
    type: String,
    assetType: String,
    longName: String,
  ): QueryResult<Long> {
    val result = driver.execute(198223123, """
        |INSERT OR REPLACE INTO DbPortfolioHoldings(
        |    id, userId, symbol, quantity, bookPrice, price, close, gain, pct, settleDate, accountName, type, assetType, longName
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, id)
          bindString(1, userId)
          bindString(2, symbol)
          bindDouble(3, quantity)
          bindDouble(4, bookPrice)
          bindDouble(5, price)
          // close and pct are nullable and are stored as NULL when absent, mirroring the unchecked
          // reads at indexes 6 and 8 in getHoldings.
          bindDouble(6, close)
          bindDouble(7, gain)
          bindDouble(8, pct)
          bindString(9, settleDate)
          bindString(10, accountName)
          bindString(11, type)
          bindString(12, assetType)
          bindString(13, longName)
        }
    notifyQueries(198223123) { emit ->
      emit("DbPortfolioHoldings")
    }
    return result
  }

  /**
   * Clears every holding row for the user and then notifies DbPortfolioHoldings listeners, so
   * observers of getHoldings re-run and see an empty list.
   */
  public fun deleteHoldings(userId: String): QueryResult<Long> {
    val result = driver.execute(-1526157646, """DELETE FROM DbPortfolioHoldings WHERE userId = ?""", 1) {
          bindString(0, userId)
        }
    notifyQueries(-1526157646) { emit ->
      emit("DbPortfolioHoldings")
    }
    return result
  }

  /**
   * Every column is a string, including marketValue and changeText, so any numeric formatting is
   * whatever the caller stored.
   */
  public fun insertMarketData(
    name: String,
    marketValue: String,
    changeText: String,
    trend: String,
  ): QueryResult<Long> {
    val result = driver.execute(1911581110, """INSERT OR REPLACE INTO DbMarketData(name, marketValue, changeText, trend) VALUES (?, ?, ?, ?)""",
        4) {
          bindString(0, name)
          bindString(1, marketValue)
          bindString(2, changeText)
          bindString(3, trend)
        }
    notifyQueries(1911581110) { emit ->
      emit("DbMarketData")
    }
    return result
  }

  /**
   * Empties the whole table with no filter, then notifies getMarketData observers.
   */
  public fun deleteAllMarketData(): QueryResult<Long> {
    val result = driver.execute(-1958165723, """DELETE FROM DbMarketData""", 0)
    notifyQueries(-1958165723) { emit ->
      emit("DbMarketData")
    }
    return result
  }

  /**
   * The id is written into the SQL as 'current', so only three values are bound. Index 0 is
   * ratesJson, index 1 is lastUpdated and index 2 is source.
   */
  public fun insertExchangeRates(
    ratesJson: String,
    lastUpdated: String,
    source: String,
  ): QueryResult<Long> {
    val result = driver.execute(1590681984, """INSERT OR REPLACE INTO DbExchangeRates(id, ratesJson, lastUpdated, source) VALUES ('current', ?, ?, ?)""",
        3) {
          bindString(0, ratesJson)
          bindString(1, lastUpdated)
          bindString(2, source)
        }
    notifyQueries(1590681984) { emit ->
      emit("DbExchangeRates")
    }
    return result
  }

  /**
   * An inner class, so it can reach the outer driver. Keeping userId as a property lets every
   * re-execution bind the same user. The listener key must equal the table name that the writes
   * emit, or this query is never told to refresh.
   */
  private inner class GetStatsQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbDashboardStats", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbDashboardStats", listener = listener)
    }

    /**
     * Passes the caller's cursor mapper straight to executeQuery with one parameter, and binds
     * userId at index 0 for the WHERE clause.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1774184960, """SELECT DbDashboardStats.userId, DbDashboardStats.totalBalance, DbDashboardStats.monthlyReturn, DbDashboardStats.yearlyReturn, DbDashboardStats.activeAccounts, DbDashboardStats.totalInvested, DbDashboardStats.transCnt, DbDashboardStats.alertCnt, DbDashboardStats.bestPerformer, DbDashboardStats.worstPerformer, DbDashboardStats.mostTraded, DbDashboardStats.trialDaysLeft, DbDashboardStats.isTrialActive, DbDashboardStats.lastUpdated FROM DbDashboardStats WHERE userId = ?""",
        mapper, 1) {
      bindString(0, userId)
    }

    /**
     * Gives the query a readable label made of the source file and query name.
     */
    override fun toString(): String = "Dashboard.sq:getStats"
  }

  /**
   * Mirrors GetStatsQuery, but is keyed to DbPortfolioSummary, so only insertPortfolioSummary
   * notifications refresh it.
   */
  private inner class GetPortfolioSummaryQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbPortfolioSummary", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbPortfolioSummary", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-385552067, """SELECT DbPortfolioSummary.userId, DbPortfolioSummary.cashValue, DbPortfolioSummary.securityValue, DbPortfolioSummary.totalGain, DbPortfolioSummary.totalInvested, DbPortfolioSummary.lastUpdated FROM DbPortfolioSummary WHERE userId = ?""",
        mapper, 1) {
      bindString(0, userId)
    }

    override fun toString(): String = "Dashboard.sq:getPortfolioSummary"
  }

  /**
   * Mirrors GetStatsQuery for DbPortfolioHoldings. Both insertHolding and deleteHoldings notify
   * this table, so either one triggers a re-run.
   */
  private inner class GetHoldingsQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbPortfolioHoldings", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbPortfolioHoldings", listener = listener)
    }

    /**
     * The column order in this SELECT is the index order that getHoldings' mapper depends on.
     * Reordering these columns without also updating the indexes would pass values into the wrong
     * parameters.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1584728335, """SELECT DbPortfolioHoldings.id, DbPortfolioHoldings.userId, DbPortfolioHoldings.symbol, DbPortfolioHoldings.quantity, DbPortfolioHoldings.bookPrice, DbPortfolioHoldings.price, DbPortfolioHoldings.close, DbPortfolioHoldings.gain, DbPortfolioHoldings.pct, DbPortfolioHoldings.settleDate, DbPortfolioHoldings.accountName, DbPortfolioHoldings.type, DbPortfolioHoldings.assetType, DbPortfolioHoldings.longName FROM DbPortfolioHoldings WHERE userId = ?""",
        mapper, 1) {
      bindString(0, userId)
    }

    override fun toString(): String = "Dashboard.sq:getHoldings"
  }
}
