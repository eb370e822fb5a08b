/*
 * Holds one lazily built LifeCompanionDatabase and can discard it, so the next getDatabase call
 * creates a new driver and file. deleteDatabase only acts on the driver and factory recorded by an
 * earlier getDatabase call.
 */
package com.brinorel.lifecompanion.db

import app.cash.sqldelight.EnumColumnAdapter
import app.cash.sqldelight.db.SqlDriver

object DatabaseFactory {
    private var database: LifeCompanionDatabase? = null
    private var currentDriverFactory: DatabaseDriverFactory? = null
    private var currentDriver: SqlDriver? = null
    fun getDatabase(driverFactory: DatabaseDriverFactory): LifeCompanionDatabase {
        // Updated on every call, although only the first call builds the database.
        currentDriverFactory = driverFactory
        if (database == null) {
            val driver = driverFactory.createDriver()
            currentDriver = driver
            database = LifeCompanionDatabase(
                driver = driver,
                TodoAdapter = Todo.Adapter(
                    priorityAdapter = EnumColumnAdapter()
                )
            )
        }
        return database!!
    }
    fun deleteDatabase() {
        try {
            currentDriver?.close()
        } catch (e: Exception) {
            println("DEBUG_DB: Error closing driver: ${e.message}")
        }
        currentDriver = null
        // Cleared so that a later getDatabase call rebuilds the database instead of returning the
        // closed instance.
        database = null
        currentDriverFactory?.deleteDatabase()
    }
}
