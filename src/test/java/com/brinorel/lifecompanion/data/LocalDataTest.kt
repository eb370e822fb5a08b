package com.brinorel.lifecompanion.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.EnumColumnAdapter
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.brinorel.lifecompanion.data.models.Contact
import com.brinorel.lifecompanion.data.models.DiscussionComment
import com.brinorel.lifecompanion.data.models.DiscussionTopic
import com.brinorel.lifecompanion.data.models.Event
import com.brinorel.lifecompanion.data.models.MarketData
import com.brinorel.lifecompanion.data.models.Memo
import com.brinorel.lifecompanion.data.models.Priority
import com.brinorel.lifecompanion.data.models.TodoTask
import com.brinorel.lifecompanion.data.repository.BaseRepository
import com.brinorel.lifecompanion.data.repository.Syncable
import com.brinorel.lifecompanion.db.DatabaseDriverFactory
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.db.LifeCompanionDatabase
import com.brinorel.lifecompanion.db.Todo
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** Signed out, the repositories SupabaseConfig hands out keep their data in the app's SQLite database. */
@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new instance for every test, so each test gets its own random id; different
     * item types can share it because they live in separate tables.
     */
    private val id = UUID.randomUUID().toString()

    @Before
    fun setUp() {
        // Each test has its own files; the database an earlier test opened is let go first.
        DatabaseFactory.deleteDatabase()
        SupabaseConfig.initRepositories(DatabaseFactory.getDatabase(DatabaseDriverFactory(app)))
    }

    /** Saves, lists, changes and deletes one item; a change waits for the next sync as pending. */
    private suspend fun <T : Syncable> roundTrip(repository: BaseRepository<T, *>, item: T, changed: T, title: (T) -> String) {
        // Both saves use the same id, so the second replaces the first instead of adding a row;
        // that is why single finds exactly one, and why an already-saved item reads
        // PENDING_UPDATE.
        repository.save(item)
        repository.save(changed)
        val saved = repository.getAll().single { it.id == item.id }
        // Pairing the title with the status compares both in one assertion, so a failure shows
        // both values together.
        assertEquals(title(changed) to "PENDING_UPDATE", title(saved) to saved.syncStatus)
        repository.delete(item.id)
        assertTrue(repository.getAll().none { it.id == item.id })
    }

    @Test
    fun todoNoteEventAndContactAreSavedChangedAndDeleted() = runBlocking {
        roundTrip(SupabaseConfig.getTodoRepository(), TodoTask(id, "Buy milk", priority = Priority.HIGH), TodoTask(id, "Buy bread", priority = Priority.URGENT)) { it.title }
        roundTrip(SupabaseConfig.getMemoRepository(), Memo(id, "Ideas", "one", listOf("home")), Memo(id, "Plans", "two")) { it.title }
        roundTrip(SupabaseConfig.calendarRepository, Event(id, "Dentist", startDatetime = 1_000L), Event(id, "Doctor", startDatetime = 2_000L)) { it.title }
        roundTrip(SupabaseConfig.getContactRepository(), Contact(id, lastName = "Smith"), Contact(id, lastName = "Jones")) { it.lastName }
    }

    @Test
    fun savedRowsAreThereWhenTheDatabaseIsOpenedAgain() = runBlocking {
        SupabaseConfig.getTodoRepository().save(TodoTask(id, "Call mum", priority = Priority.LOW))
        SupabaseConfig.getMemoRepository().save(Memo(id, "Kept", "text"))
        val reopened = LifeCompanionDatabase(DatabaseDriverFactory(app).createDriver(), Todo.Adapter(EnumColumnAdapter()))
        val todo = reopened.todoQueries.selectAll().executeAsList().single { it.id == id }
        assertEquals("Call mum" to Priority.LOW, todo.title to todo.priority)
        assertEquals("Kept", reopened.memoQueries.selectAll().executeAsList().single { it.id == id }.title)
    }

    @Test
    fun aNewDatabaseAndOneUpgradedFromVersion4HaveThePinHashAndCodeTableColumns() {
        // Clearing pwPinHash fails if the column is missing, so this statement alone is the check
        // for a newly created database.
        DatabaseDriverFactory(app).createDriver().execute(null, "UPDATE DbProfile SET pwPinHash = NULL", 0)
        // A version 4 file holding the one table a later step alters
        app.openOrCreateDatabase("v4.db", 0, null).apply { execSQL("CREATE TABLE DbProfile (id TEXT NOT NULL PRIMARY KEY)"); version = 4; close() }
        // Opening v4.db through the generated schema migrates it up from version 4; the fms code
        // table must exist afterwards for the insert and the read to work.
        val codes = LifeCompanionDatabase(AndroidSqliteDriver(LifeCompanionDatabase.Schema, app, "v4.db"), Todo.Adapter(EnumColumnAdapter())).fmsQueries
        codes.insertFmsCode("WATCHLIST", "TYPE", "S", "English", "Stock", null)
        // getFmsCodes takes a type list and a language; the one inserted row must come back,
        // identified by its tname.
        assertEquals(listOf("WATCHLIST"), codes.getFmsCodes("WATCHLIST", listOf("TYPE"), "English").executeAsList().map { it.tname })
    }

    @Test
    fun discussionTopicsAndCommentsAreReadBackThroughTheirFlows() = runBlocking {
        val topics = SupabaseConfig.discussionRepository
        topics.save(DiscussionTopic(id, "user-1", "Garden", "Roses", isPublic = false, participants = listOf("user-2"), createdAt = "2026-01-01T00:00:00Z"))
        SupabaseConfig.discussionCommentRepository.save(DiscussionComment("c-$id", id, "user-2", "Nice", createdAt = "2026-01-02T00:00:00Z"))
        // first() takes the flow's current value once instead of collecting forever, so
        // runBlocking returns.
        val topic = topics.getTopicsFlow().first().single { it.id == id }
        // participants is a list column, so this shows that the list survives the trip through
        // storage.
        assertEquals(listOf("user-2"), topic.participants)
        assertEquals(listOf("Nice"), topics.getCommentsFlow(id).first().map { it.content })
    }

    @Test
    fun marketDataCacheIsReadBack() {
        val fms = SupabaseConfig.fmsRepository
        fms.saveMarketDataCache(listOf(MarketData("Gold", "2,000", "+1%")))
        assertEquals(listOf(MarketData("Gold", "2,000", "+1%")), fms.getCachedMarketData())
        // A name that was never saved gives no entry.
        assertNull(fms.getCachedMarketData().firstOrNull { it.name == "Oil" })
    }
}
