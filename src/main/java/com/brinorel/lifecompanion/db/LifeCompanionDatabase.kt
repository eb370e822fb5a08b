package com.brinorel.lifecompanion.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.brinorel.lifecompanion.db.shared.newInstance
import com.brinorel.lifecompanion.db.shared.schema

/**
 * As a Transacter, one transaction can wrap calls from any of these query groups together.
 */
interface LifeCompanionDatabase : Transacter {
  val appDatabaseQueries: AppDatabaseQueries

  val contactQueries: ContactQueries

  val dashboardQueries: DashboardQueries

  val discussionQueries: DiscussionQueries

  val eventQueries: EventQueries

  val fmsQueries: FmsQueries

  val holidayQueries: HolidayQueries

  val memoQueries: MemoQueries

  val passwordQueries: PasswordQueries

  val todoQueries: TodoQueries

  companion object {
    /**
     * Hand this schema to the driver so the tables exist before queries run.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = LifeCompanionDatabase::class.schema

    public operator fun invoke(
      driver: SqlDriver,
      TodoAdapter: Todo.Adapter,
    ): LifeCompanionDatabase {
      return LifeCompanionDatabase::class.newInstance(driver, TodoAdapter)
    }
  }
}
