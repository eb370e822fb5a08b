package com.brinorel.lifecompanion.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.brinorel.lifecompanion.db.AppDatabaseQueries
import com.brinorel.lifecompanion.db.ContactQueries
import com.brinorel.lifecompanion.db.DashboardQueries
import com.brinorel.lifecompanion.db.DiscussionQueries
import com.brinorel.lifecompanion.db.EventQueries
import com.brinorel.lifecompanion.db.FmsQueries
import com.brinorel.lifecompanion.db.HolidayQueries
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.db.MemoQueries
import com.brinorel.lifecompanion.db.PasswordQueries
import com.brinorel.lifecompanion.db.Todo
import com.brinorel.lifecompanion.db.TodoQueries
import kotlin.reflect.KClass

/**
 * Every access returns the same singleton Schema object, so callers that create or migrate a
 * database through it share one version number and one set of steps.
 */
internal val KClass<LifeCompanionDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = LifeCompanionDatabaseImpl.Schema

internal fun KClass<LifeCompanionDatabase>.newInstance(driver: SqlDriver, TodoAdapter: Todo.Adapter):
    LifeCompanionDatabase = LifeCompanionDatabaseImpl(driver, TodoAdapter)

/**
 * The transaction support inherited from TransacterImpl and every query holder below are built on
 * the same driver instance, so a transaction opened here covers statements issued through any of
 * the holders. No holder keeps its own driver.
 */
internal class LifeCompanionDatabaseImpl(
  driver: SqlDriver,
  TodoAdapter: Todo.Adapter,
) : TransacterImpl(driver), LifeCompanionDatabase {
  // All holders are created eagerly, in declaration order, as soon as the database object is
  // constructed; none is created lazily on first use.
  public override val appDatabaseQueries: AppDatabaseQueries = AppDatabaseQueries(driver)

  public override val contactQueries: ContactQueries = ContactQueries(driver)

  public override val dashboardQueries: DashboardQueries = DashboardQueries(driver)

  public override val discussionQueries: DiscussionQueries = DiscussionQueries(driver)

  public override val eventQueries: EventQueries = EventQueries(driver)

  public override val fmsQueries: FmsQueries = FmsQueries(driver)

  public override val holidayQueries: HolidayQueries = HolidayQueries(driver)

  public override val memoQueries: MemoQueries = MemoQueries(driver)

  public override val passwordQueries: PasswordQueries = PasswordQueries(driver)

  public override val todoQueries: TodoQueries = TodoQueries(driver, TodoAdapter)

  /**
   * Schema for a database at version 9. A new database goes through create(), and an older file
   * goes through migrate().
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // This must equal one more than the highest step in migrateInternal (step 8 moves 8 to 9). A
    // new step k needs this raised to k + 1, or the step is never reached.
    public override val version: Long
      get() = 9

    // Builds the whole version 9 layout in one pass, with no migration steps. Every table except
    // DbPasswordEntry uses plain CREATE TABLE, so running this on a database that already has them
    // fails on the first statement.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // nickname and pwPinHash are part of the table from the start. An older file gets them only
      // from migration steps 1 and 6, so both paths must end with the same column list.
      driver.execute(null,
          """
          |CREATE TABLE DbProfile (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    fullName TEXT,
          |    nickname TEXT,
          |    email TEXT,
          |    avatarUrl TEXT,
          |    language TEXT NOT NULL DEFAULT 'en',
          |    defaultCurrency TEXT NOT NULL DEFAULT 'USD',
          |    holidayCountries TEXT NOT NULL DEFAULT '',
          |    pwPinHash TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbCountryCode (
          |    code TEXT NOT NULL PRIMARY KEY,
          |    nameEn TEXT NOT NULL,
          |    nameFr TEXT,
          |    nameZh TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbChatConnection (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    requesterId TEXT NOT NULL,
          |    recipientId TEXT NOT NULL,
          |    status TEXT NOT NULL,
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    syncStatus TEXT NOT NULL DEFAULT 'SYNCED'
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbChatMessage (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    senderId TEXT NOT NULL,
          |    receiverId TEXT NOT NULL,
          |    message TEXT NOT NULL,
          |    isRead INTEGER NOT NULL DEFAULT 0, -- Renamed from 'read' to avoid reserved word issues
          |    imageUrl TEXT,
          |    localPath TEXT,
          |    timestamp INTEGER NOT NULL, -- Milliseconds from 'created_at'
          |    syncStatus TEXT NOT NULL DEFAULT 'SYNCED'
          |)
          """.trimMargin(), 0)
      // authorAvatarUrl is built in here, while a file from version 2 or earlier gets it from
      // migration step 2.
      driver.execute(null,
          """
          |CREATE TABLE DbForumPost (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    authorId TEXT NOT NULL,
          |    authorName TEXT NOT NULL,
          |    authorAvatarUrl TEXT,
          |    title TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    timestamp INTEGER NOT NULL,
          |    likes INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbSocialSeen (
          |    id TEXT NOT NULL PRIMARY KEY, -- 'chat_OTHERUSERID' or 'topic_TOPICID'
          |    lastSeenAt INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // updatedAt and syncStatus have defaults, so inserts that leave them out still satisfy NOT
      // NULL. syncStatus is indexed by idx_contact_sync at the end of create().
      driver.execute(null,
          """
          |CREATE TABLE Contact (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    lastName TEXT,
          |    firstName TEXT,
          |    title TEXT,
          |    company TEXT,
          |    homePhone TEXT,
          |    workPhone TEXT,
          |    cellphone TEXT,
          |    fax TEXT,
          |    email TEXT,
          |    type TEXT NOT NULL DEFAULT 'na',
          |    address1 TEXT,
          |    address2 TEXT,
          |    city TEXT,
          |    state TEXT,
          |    country TEXT,
          |    zipCode TEXT,
          |    gender TEXT,
          |    birthday INTEGER,
          |    hobbies TEXT,
          |    referredBy INTEGER,
          |    url TEXT,
          |    note TEXT,
          |    relationship TEXT,
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    syncStatus TEXT NOT NULL DEFAULT 'SYNCED'
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbDashboardStats (
          |    userId TEXT NOT NULL PRIMARY KEY,
          |    totalBalance REAL NOT NULL DEFAULT 0.0,
          |    monthlyReturn REAL NOT NULL DEFAULT 0.0,
          |    yearlyReturn REAL NOT NULL DEFAULT 0.0,
          |    activeAccounts INTEGER NOT NULL DEFAULT 0,
          |    totalInvested REAL NOT NULL DEFAULT 0.0,
          |    transCnt INTEGER NOT NULL DEFAULT 0,
          |    alertCnt INTEGER NOT NULL DEFAULT 0,
          |    bestPerformer TEXT NOT NULL DEFAULT '',
          |    worstPerformer TEXT NOT NULL DEFAULT '',
          |    mostTraded TEXT NOT NULL DEFAULT '',
          |    trialDaysLeft INTEGER,
          |    isTrialActive INTEGER NOT NULL DEFAULT 0,
          |    lastUpdated INTEGER NOT NULL -- timestamp in ms
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbPortfolioSummary (
          |    userId TEXT NOT NULL PRIMARY KEY,
          |    cashValue REAL NOT NULL DEFAULT 0.0,
          |    securityValue REAL NOT NULL DEFAULT 0.0,
          |    totalGain REAL NOT NULL DEFAULT 0.0,
          |    totalInvested REAL NOT NULL DEFAULT 0.0,
          |    lastUpdated INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbPortfolioHoldings (
          |    id TEXT NOT NULL PRIMARY KEY, -- symbol + userId + accountName
          |    userId TEXT NOT NULL,
          |    symbol TEXT NOT NULL,
          |    quantity REAL NOT NULL,
          |    bookPrice REAL NOT NULL,
          |    price REAL NOT NULL,
          |    close REAL,
          |    gain REAL NOT NULL,
          |    pct REAL,
          |    settleDate TEXT NOT NULL,
          |    accountName TEXT NOT NULL,
          |    type TEXT NOT NULL,
          |    assetType TEXT NOT NULL,
          |    longName TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbMarketData (
          |    name TEXT NOT NULL PRIMARY KEY,
          |    marketValue TEXT NOT NULL,
          |    changeText TEXT NOT NULL,
          |    trend TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Any insert that omits id takes the key 'current'. A second such insert then collides on
      // the primary key unless the statement replaces the existing row.
      driver.execute(null,
          """
          |CREATE TABLE DbExchangeRates (
          |    id TEXT NOT NULL PRIMARY KEY DEFAULT 'current',
          |    ratesJson TEXT NOT NULL,
          |    lastUpdated TEXT NOT NULL,
          |    source TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // createdAt is TEXT here while updatedAt is INTEGER, unlike DbDiscussionComment, where both
      // are TEXT. Code that reads or writes these columns has to use the matching type for each
      // table.
      driver.execute(null,
          """
          |CREATE TABLE DbDiscussionTopic (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    userId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    imageUrl TEXT,
          |    localPath TEXT,
          |    isPublic INTEGER NOT NULL DEFAULT 1,
          |    createdAt TEXT NOT NULL,
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    authorName TEXT,
          |    authorAvatarUrl TEXT,
          |    commentCount INTEGER NOT NULL DEFAULT 0,
          |    syncStatus TEXT NOT NULL DEFAULT 'SYNCED',
          |    reactionsJson TEXT,
          |    participantsJson TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbDiscussionComment (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    topicId TEXT NOT NULL,
          |    userId TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    imageUrl TEXT,
          |    localPath TEXT,
          |    createdAt TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL,
          |    authorName TEXT,
          |    authorAvatarUrl TEXT,
          |    syncStatus TEXT NOT NULL DEFAULT 'SYNCED',
          |    reactionsJson TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE Event (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    description TEXT NOT NULL,
          |    startDatetime INTEGER NOT NULL,
          |    endDatetime INTEGER,
          |    color TEXT NOT NULL,
          |    isCompleted INTEGER NOT NULL DEFAULT 0,
          |    recurrenceRule TEXT,
          |    recurrenceEndDate INTEGER,
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    syncStatus TEXT NOT NULL DEFAULT 'SYNCED'
          |)
          """.trimMargin(), 0)
      // The composite key allows one description per code for each language. Adding a language
      // adds rows rather than columns.
      driver.execute(null,
          """
          |CREATE TABLE DbWatchListType (
          |    code TEXT NOT NULL,
          |    language TEXT NOT NULL,
          |    descript TEXT NOT NULL,
          |    PRIMARY KEY (code, language)
          |)
          """.trimMargin(), 0)
      // Because the key includes typeCode, one user can hold the same symbol under several watch
      // list types, but only once per type.
      driver.execute(null,
          """
          |CREATE TABLE DbWatchListItem (
          |    userId TEXT NOT NULL,
          |    typeCode TEXT NOT NULL,
          |    symbol TEXT NOT NULL,
          |    note TEXT NOT NULL,
          |    typeDescription TEXT,
          |    name TEXT,
          |    shortname TEXT,
          |    exchange TEXT,
          |    PRIMARY KEY (userId, typeCode, symbol)
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbSymbolStats (
          |    symbol TEXT NOT NULL PRIMARY KEY,
          |    close REAL,
          |    volume REAL,
          |    marketcap REAL,
          |    performance7day REAL,
          |    performance21day REAL,
          |    performanceytd REAL,
          |    lastUpdated INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbStaData (
          |    symbol TEXT NOT NULL PRIMARY KEY,
          |    close REAL,
          |    open REAL,
          |    buySignal TEXT,
          |    buyReason TEXT,
          |    sellSignal TEXT,
          |    sellReason TEXT,
          |    maxGain REAL,
          |    maxGainReason TEXT,
          |    adjPeriods TEXT,
          |    f1 INTEGER,
          |    f2 INTEGER,
          |    f3 INTEGER,
          |    f4 INTEGER,
          |    f5 INTEGER,
          |    f6 INTEGER,
          |    f7 INTEGER,
          |    f8 INTEGER,
          |    f9 INTEGER,
          |    high REAL,
          |    low REAL,
          |    volume REAL,
          |    yearHigh REAL,
          |    yearLow REAL,
          |    status INTEGER,
          |    exchange TEXT,
          |    updated TEXT,
          |    isSignal INTEGER NOT NULL DEFAULT 0,
          |    lastUpdated INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // This definition must stay identical to the one rebuilt by migration step 5. Otherwise a
      // fresh database and an upgraded one end with different DbFmsAlert tables.
      driver.execute(null,
          """
          |CREATE TABLE DbFmsAlert (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    userId TEXT NOT NULL,
          |    alertTypeId INTEGER NOT NULL,
          |    comparator INTEGER,
          |    userValue REAL,
          |    parameter1 TEXT,
          |    parameter2 TEXT,
          |    enabled INTEGER NOT NULL DEFAULT 1,
          |    symbol TEXT NOT NULL,
          |    created TEXT,
          |    updated TEXT,
          |    note TEXT,
          |    direction INTEGER,
          |    lastUpdated INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // This must match the table recreated in migration step 4, including the four-column key.
      // That key lets the same code exist once per tname, category and language.
      driver.execute(null,
          """
          |CREATE TABLE DbFmsCode (
          |    tname TEXT NOT NULL,
          |    category TEXT NOT NULL,
          |    code TEXT NOT NULL,
          |    language TEXT NOT NULL,
          |    descript TEXT NOT NULL,
          |    parent TEXT,
          |    PRIMARY KEY (tname, category, code, language)
          |)
          """.trimMargin(), 0)
      // Keyed by symbol and tdate, so the table holds at most one close value per symbol per date.
      driver.execute(null,
          """
          |CREATE TABLE DbSparklineData (
          |    symbol TEXT NOT NULL,
          |    tdate TEXT NOT NULL,
          |    close REAL,
          |    PRIMARY KEY (symbol, tdate)
          |)
          """.trimMargin(), 0)
      // The key is market, rank and type, so each market has one BUY row and one SELL row per rank
      // position.
      driver.execute(null,
          """
          |CREATE TABLE DbMarketMover (
          |    market TEXT NOT NULL,
          |    rk INTEGER NOT NULL,
          |    type TEXT NOT NULL, -- 'BUY' or 'SELL'
          |    symbol TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    price REAL NOT NULL,
          |    chg REAL NOT NULL,
          |    pct REAL NOT NULL,
          |    PRIMARY KEY (market, rk, type)
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbBenchmark (
          |    symbol TEXT NOT NULL PRIMARY KEY,
          |    label TEXT,
          |    edate TEXT NOT NULL,
          |    close REAL NOT NULL,
          |    lastClose REAL,
          |    yearHigh REAL NOT NULL,
          |    yearLow REAL NOT NULL,
          |    rank INTEGER NOT NULL DEFAULT 999,
          |    language TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Like DbSparklineData, history is keyed by symbol and date, giving at most one close per
      // benchmark per edate.
      driver.execute(null,
          """
          |CREATE TABLE DbBenchmarkHistory (
          |    symbol TEXT NOT NULL,
          |    edate TEXT NOT NULL,
          |    close REAL NOT NULL,
          |    PRIMARY KEY (symbol, edate)
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE DbHoliday (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    localName TEXT,
          |    date TEXT NOT NULL,
          |    countryCode TEXT NOT NULL,
          |    type TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE Memo (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    tags TEXT NOT NULL DEFAULT '',
          |    isPinned INTEGER NOT NULL DEFAULT 0,
          |    color TEXT NOT NULL DEFAULT '#FFFFFF',
          |    lastModifiedLocal INTEGER NOT NULL DEFAULT 0,
          |    syncStatus TEXT NOT NULL DEFAULT 'SYNCED',
          |    isDeleted INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // The statement text is the same as migration step 7's. Every column except id, userId and
      // name has a default, so an insert needs only those three.
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS DbPasswordEntry (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    userId TEXT NOT NULL,
          |    category TEXT NOT NULL DEFAULT '',
          |    name TEXT NOT NULL,
          |    url TEXT NOT NULL DEFAULT '',
          |    username TEXT NOT NULL DEFAULT '',
          |    encryptedPassword TEXT NOT NULL DEFAULT '',
          |    note TEXT NOT NULL DEFAULT '',
          |    createdAt TEXT NOT NULL DEFAULT '',
          |    updatedAt TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE Todo (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    description TEXT NOT NULL,
          |    isCompleted INTEGER NOT NULL DEFAULT 0,
          |    dueDate INTEGER,
          |    priority TEXT NOT NULL DEFAULT 'MEDIUM',
          |    category TEXT NOT NULL DEFAULT '',
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    syncStatus TEXT NOT NULL DEFAULT 'SYNCED',
          |    isDeleted INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Here the table is created with a plain CREATE TABLE, while migration step 8 uses IF NOT
      // EXISTS for the same layout. The key pairs code with language, so each country has one row
      // per language.
      driver.execute(null,
          """
          |CREATE TABLE CountryEntity (
          |    code TEXT NOT NULL,
          |    categoryCode TEXT,
          |    name TEXT NOT NULL,
          |    language TEXT NOT NULL,
          |    description TEXT,
          |    latitude REAL,
          |    longitude REAL,
          |    population INTEGER,
          |    area REAL,
          |    continent TEXT,
          |    geojson TEXT,
          |    createdAt TEXT,
          |    modifiedAt TEXT,
          |    PRIMARY KEY (code, language)
          |)
          """.trimMargin(), 0)
      // Indexes come after all tables because each one names a table created above. No migration
      // step creates or drops an index, so an upgraded file keeps only the indexes it already had.
      driver.execute(null, "CREATE INDEX idx_contact_sync ON Contact(syncStatus)", 0)
      driver.execute(null, "CREATE INDEX idx_discussion_sync ON DbDiscussionTopic(syncStatus)", 0)
      driver.execute(null, "CREATE INDEX idx_comment_topic ON DbDiscussionComment(topicId)", 0)
      driver.execute(null, "CREATE INDEX idx_event_date ON Event(startDatetime)", 0)
      driver.execute(null, "CREATE INDEX idx_event_sync ON Event(syncStatus)", 0)
      driver.execute(null, "CREATE INDEX idx_memo_sync ON Memo(syncStatus)", 0)
      driver.execute(null, "CREATE INDEX idx_todo_sync ON Todo(syncStatus)", 0)
      // Returning QueryResult.Unit signals a synchronous completion: every statement above has
      // already run on the driver by the time this returns.
      return QueryResult.Unit
    }

    // Step k is guarded by oldVersion <= k && newVersion > k, so one call applies every step with
    // oldVersion <= k < newVersion, in ascending order. For example, (3, 9) runs steps 3 through
    // 8, (6, 6) runs none, and (1, 2) runs only step 1.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Step 1 moves a file from version 1 to 2. SQLite's ADD COLUMN fails if the column already
      // exists, which is why it must not run on a file already past version 1.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, "ALTER TABLE DbProfile ADD COLUMN nickname TEXT", 0)
      }
      // Step 2 adds the same nullable column to three tables. Each ALTER is a separate statement,
      // so each table is changed independently.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, "ALTER TABLE DbDiscussionTopic ADD COLUMN authorAvatarUrl TEXT", 0)
        driver.execute(null, "ALTER TABLE DbDiscussionComment ADD COLUMN authorAvatarUrl TEXT", 0)
        driver.execute(null, "ALTER TABLE DbForumPost ADD COLUMN authorAvatarUrl TEXT", 0)
      }
      // Starting from version 3 or earlier and going to 5 or later, this added column is
      // short-lived: step 4 drops the whole table straight after. It only survives when newVersion
      // is exactly 4.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, "ALTER TABLE DbFmsCode ADD COLUMN language TEXT NOT NULL DEFAULT 'English'", 0)
      }
      // Step 4 rebuilds DbFmsCode with a four-column key. The DROP discards every existing row, so
      // the table starts empty after this step. IF EXISTS keeps the step from failing when the
      // table is absent.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, "DROP TABLE IF EXISTS DbFmsCode", 0)
        driver.execute(null, """
            |CREATE TABLE DbFmsCode (
            |    tname TEXT NOT NULL,
            |    category TEXT NOT NULL,
            |    code TEXT NOT NULL,
            |    language TEXT NOT NULL,
            |    descript TEXT NOT NULL,
            |    parent TEXT,
            |    PRIMARY KEY (tname, category, code, language)
            |)
            """.trimMargin(), 0)
      }
      // Step 5 rebuilds DbFmsAlert the same way and also empties it. Its definition has to match
      // the one in create().
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, "DROP TABLE IF EXISTS DbFmsAlert", 0)
        driver.execute(null, """
            |CREATE TABLE DbFmsAlert (
            |    id INTEGER NOT NULL PRIMARY KEY,
            |    userId TEXT NOT NULL,
            |    alertTypeId INTEGER NOT NULL,
            |    comparator INTEGER,
            |    userValue REAL,
            |    parameter1 TEXT,
            |    parameter2 TEXT,
            |    enabled INTEGER NOT NULL DEFAULT 1,
            |    symbol TEXT NOT NULL,
            |    created TEXT,
            |    updated TEXT,
            |    note TEXT,
            |    direction INTEGER,
            |    lastUpdated INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // Step 6 adds the nullable pwPinHash column to the profile table. Existing rows get NULL for
      // it.
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, "ALTER TABLE DbProfile ADD COLUMN pwPinHash TEXT", 0)
      }
      // Step 7 uses IF NOT EXISTS, so on a file that already has DbPasswordEntry the statement
      // leaves that table and its rows as they are.
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS DbPasswordEntry (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    userId TEXT NOT NULL,
            |    category TEXT NOT NULL DEFAULT '',
            |    name TEXT NOT NULL,
            |    url TEXT NOT NULL DEFAULT '',
            |    username TEXT NOT NULL DEFAULT '',
            |    encryptedPassword TEXT NOT NULL DEFAULT '',
            |    note TEXT NOT NULL DEFAULT '',
            |    createdAt TEXT NOT NULL DEFAULT '',
            |    updatedAt TEXT NOT NULL DEFAULT ''
            |)
            """.trimMargin(), 0)
      }
      // Step 8 is the highest step and moves files to version 9, which Schema.version reports.
      // CountryEntity is created only if it is absent.
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS CountryEntity (
            |    code TEXT NOT NULL,
            |    categoryCode TEXT,
            |    name TEXT NOT NULL,
            |    language TEXT NOT NULL,
            |    description TEXT,
            |    latitude REAL,
            |    longitude REAL,
            |    population INTEGER,
            |    area REAL,
            |    continent TEXT,
            |    geojson TEXT,
            |    createdAt TEXT,
            |    modifiedAt TEXT,
            |    PRIMARY KEY (code, language)
            |)
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    // Callbacks cut the migration into segments. With oldVersion 3, newVersion 9 and one callback
    // at afterVersion 5, the calls are: migrateInternal(3, 6) runs steps 3 to 5, the block runs,
    // then migrateInternal(6, 9) runs steps 6 to 8.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // lastVersion holds the next step number still to run. Each segment starts there, so no step
      // runs twice.
      var lastVersion = oldVersion
      // A callback is kept only if oldVersion <= afterVersion < newVersion, so callbacks for
      // versions already passed or not yet reached are skipped. Because sortedBy is stable,
      // callbacks with equal afterVersion keep their given order. For every such callback after
      // the first, the migrateInternal call runs no steps, and its block runs right after the
      // previous one.
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion
          }.sortedBy { it.afterVersion }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        // The block sees the database after step afterVersion and before step afterVersion + 1.
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // With no matching callbacks, lastVersion still equals oldVersion, so this single call does
      // the whole upgrade. When oldVersion >= newVersion, nothing runs.
      if(lastVersion < newVersion) migrateInternal(driver, lastVersion, newVersion)
      return QueryResult.Unit
    }
  }
}
