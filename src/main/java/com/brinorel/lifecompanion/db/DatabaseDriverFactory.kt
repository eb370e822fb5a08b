/*
 * Creates the SQLDelight Android driver for one fixed database file and deletes that same file on
 * request.
 */
package com.brinorel.lifecompanion.db

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

class DatabaseDriverFactory(private val context: Context) {
    /**
     * createDriver and deleteDatabase both use this name, so they always act on the same file.
     */
    private val dbName = "life_companion_v27.db"
    fun createDriver(): SqlDriver {
        return AndroidSqliteDriver(LifeCompanionDatabase.Schema, context, dbName)
    }
    fun deleteDatabase() {
        context.deleteDatabase(dbName)
        println("DEBUG_DB: Deleted database file $dbName")
    }
}
