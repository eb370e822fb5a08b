package com.brinorel.lifecompanion

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brinorel.lifecompanion.android.viewmodel.SettingsViewModel
import com.brinorel.lifecompanion.data.models.TodoTask
import com.brinorel.lifecompanion.db.DatabaseDriverFactory
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.stubs.contacts.registerStandInContacts
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The app against the running backend stand-in (stubs/supabase, started by build/test.sh), through
 * SupabaseConfig and the repositories; server-side rows are read and written with psql.
 */
@RunWith(RobolectricTestRunner::class)
class BackendStandInTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val botId = "00000000-0000-4000-8000-00000000a1b0"

    /** Runs [sql] in the stand-in's database; :'a', :'b'… are the [values] in order. */
    private fun psql(sql: String, vararg values: String): String {
        val vars = values.withIndex().flatMap { (i, v) -> listOf("-v", "${'a' + i}=$v") }
        val port = System.getenv("STANDIN_PG_PORT") ?: "54322"
        val p = ProcessBuilder(listOf("psql", "-X", "-tA", "-v", "ON_ERROR_STOP=1", "-h", "127.0.0.1", "-p", port, "-U", "postgres", "-d", "lifecompanion") + vars)
            .redirectErrorStream(true).start()
        p.outputStream.use { it.write(sql.toByteArray()) }
        val out = p.inputStream.bufferedReader().readText().trim()
        assertEquals(out, 0, p.waitFor())
        return out
    }

    /** Lets the main looper (viewModelScope) run until [done] holds. */
    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue("timed out", done())
    }

    /** Signs out and wipes the local data, as Settings' wipe does: later tests in this JVM start from a new user. */
    @After
    fun wipe() = runBlocking { SupabaseConfig.clearLocalData() }

    @Test
    fun signedUpUserSyncsTodosAndGetsTheBotsReply() = runBlocking {
        SupabaseConfig.initRepositories(DatabaseFactory.getDatabase(DatabaseDriverFactory(app)))
        val email = "user-${UUID.randomUUID()}@example.org"
        assertTrue(SupabaseConfig.signUp(email, "secret-pass", "Test User"))
        assertTrue(runCatching { SupabaseConfig.signIn(email, "wrong-pass") }.isFailure)
        assertTrue(SupabaseConfig.signIn(email, "secret-pass"))
        val me = SupabaseConfig.currentUserId
        assertEquals(me, psql("select id from auth.users where email = :'a'", email))
        SupabaseConfig.isSyncUserEnabled = true

        // A todo made in the app reaches the todos table after a sync
        val todos = SupabaseConfig.getTodoRepository()
        val todo = TodoTask(id = UUID.randomUUID().toString(), title = "From app ${UUID.randomUUID()}", updatedAt = System.currentTimeMillis())
        todos.save(todo)
        todos.syncAll()
        assertEquals("${todo.title}|$me", psql("select title || '|' || user_id from todos where id = :'a'", todo.id))

        // A row put in server-side reaches the app on the next sync
        val serverTitle = "From server ${UUID.randomUUID()}"
        psql("insert into todos(user_id, title) values (:'a', :'b')", me, serverTitle)
        todos.syncAll()
        assertTrue(todos.getAll().any { it.title == serverTitle && it.syncStatus == "SYNCED" })

        // A message to the AI bot gets the bot's reply through the chat tables
        SupabaseConfig.chatRepository.sendMessage(me, botId, "hello bot")
        SupabaseConfig.chatMessageRepository.syncAll()
        val chat = SupabaseConfig.chatRepository.getMessagesFromLocal(me, botId)
        assertTrue(chat.any { it.senderId == me && it.message == "hello bot" && it.syncStatus == "SYNCED" })
        assertTrue(chat.any { it.senderId == botId && it.message.contains("hello bot") })
    }

    @Test
    fun holidaysAndPhoneContactsComeFromTheStandIns() {
        val settings = SettingsViewModel(app)   // sets up the database and the repositories
        runBlocking {
            for ((country, date, name) in listOf(Triple("CA", "2031-07-01", "Canada Day"), Triple("JP", "2031-05-05", "Children's Day"))) {
                assertTrue(SupabaseConfig.fetchHolidays(country, 2031) > 0)
                assertTrue(SupabaseConfig.holidayRepository.getHolidays(country, 2031).any { it.date == date && it.name == name })
            }
            assertEquals(0, SupabaseConfig.fetchHolidays("ZZ", 2031))
        }

        registerStandInContacts()
        settings.previewImportContacts()
        awaitMain { settings.uiState.value.showImportConfirm }
        assertEquals(3, settings.uiState.value.pendingImportCount)
        settings.confirmImportContacts()
        awaitMain { settings.uiState.value.importResultText != null && !settings.uiState.value.isImporting }
        val (added, merged) = settings.uiState.value.importResultText!!.split("|").map { it.toInt() }
        assertEquals(3, added + merged)
        val contacts = runBlocking { SupabaseConfig.getContactRepository().getAll() }
        val ada = contacts.single { it.email == "ada@example.org" }
        assertEquals(listOf("Ada", "Lovelace", "+442079460001", "+442079460101", "London", "United Kingdom"),
            listOf(ada.firstName, ada.lastName, ada.cellphone, ada.workPhone, ada.city, ada.country))
        assertTrue(contacts.any { it.firstName == "Grace" && it.homePhone == "+15550102001" && it.state == "VA" })
    }
}
