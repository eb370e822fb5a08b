package com.brinorel.lifecompanion.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.db.Todo
import kotlin.reflect.KClass

internal val KClass<LifeCompanionDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = LifeCompanionDatabaseImpl.Schema

internal fun KClass<LifeCompanionDatabase>.newInstance(driver: SqlDriver, TodoAdapter: Todo.Adapter):
    LifeCompanionDatabase = LifeCompanionDatabaseImpl(driver, TodoAdapter)
