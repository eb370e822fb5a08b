/*
 * Drives the app's SupabaseConfig repositories, view models and one Compose screen under
 * Robolectric against a running backend, and checks the server's rows directly with the psql
 * client. The shared helpers work together: psql feeds SQL on stdin and binds positional values as
 * psql variables, awaitMain pumps the main looper so viewModelScope work advances, and newUser
 * plus signInFresh create a user and sign it in on an emptied local database. Tests tag their rows
 * with random UUIDs and filter by user or id, so rows left by earlier runs never match. wipe
 * clears local data after every test, because SupabaseConfig state is shared across tests in one
 * JVM. FinanceStandInTest reuses these helpers through an instance of this class.
 */
package com.brinorel.lifecompanion

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.startSync
import com.brinorel.lifecompanion.android.ui.SocialScreen
import com.brinorel.lifecompanion.android.viewmodel.ChatViewModel
import com.brinorel.lifecompanion.android.viewmodel.DiscussionViewModel
import com.brinorel.lifecompanion.android.viewmodel.SettingsViewModel
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.SyncManagerState
import com.brinorel.lifecompanion.data.models.Contact
import com.brinorel.lifecompanion.data.models.Event
import com.brinorel.lifecompanion.data.models.Memo
import com.brinorel.lifecompanion.data.models.TodoTask
import com.brinorel.lifecompanion.db.DatabaseDriverFactory
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.stubs.contacts.registerStandInContacts
import com.brinorel.lifecompanion.utils.LocalImageManager
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.UUID

/**
 * The app against the running backend stand-in (stubs/supabase, started by build/test.sh), through
 * SupabaseConfig and the repositories; server-side rows are read and written with psql.
 */
@RunWith(RobolectricTestRunner::class)
class BackendStandInTest {
    /**
     * Robolectric's application context, used to build the database driver and to read string
     * resources.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Id of the chat bot: the first test looks for a reply whose sender is this id after messaging
     * it.
     */
    private val botId = "00000000-0000-4000-8000-00000000a1b0"

    /** Runs [sql] in the stand-in's database; :'a', :'b'… are the [values] in order. */
    fun psql(sql: String, vararg values: String): String {
        // Each value becomes "-v" plus "a=…", "b=…" in order, so the SQL can write :'a', :'b'.
        // psql's :'name' form inserts the value as a quoted SQL literal, so the values need no
        // escaping. For example, values ("x", "y") give -v a=x -v b=y.
        val vars = values.withIndex().flatMap { (i, v) -> listOf("-v", "${'a' + i}=$v") }
        // The port comes from STANDIN_PG_PORT and falls back to 54322 when that variable is unset.
        val port = System.getenv("STANDIN_PG_PORT") ?: "54322"
        // -X skips the user's psqlrc. -tA prints bare, unaligned tuples, so a one-cell result
        // comes back as just its text (for example "pending"), and several rows come back as
        // separate lines. ON_ERROR_STOP turns a failing statement into a non-zero exit.
        val p = ProcessBuilder(listOf("psql", "-X", "-tA", "-v", "ON_ERROR_STOP=1", "-h", "127.0.0.1", "-p", port, "-U", "postgres", "-d", "lifecompanion") + vars)
            .redirectErrorStream(true).start()
        // The script goes in on stdin, and closing the stream through use ends the input so psql
        // runs it and exits.
        p.outputStream.use { it.write(sql.toByteArray()) }
        // stderr is merged into stdout, so psql's error text lands in out. The output is read to
        // the end before waitFor, so a full pipe cannot stall the process. trim drops the trailing
        // newline.
        val out = p.inputStream.bufferedReader().readText().trim()
        // The output is the failure message, so a SQL error shows psql's own text in the test
        // report.
        assertEquals(out, 0, p.waitFor())
        return out
    }

    /** Lets the main looper (viewModelScope) run until [done] holds. */
    fun awaitMain(done: () -> Boolean) {
        // Gives the condition 20 seconds of wall-clock time.
        val end = System.currentTimeMillis() + 20_000
        // Robolectric's main looper only runs queued tasks when idled, so each pass runs them and
        // then sleeps 50 ms to let background and network work progress.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        // The condition is checked once more after the loop, so a condition met right at the
        // deadline still passes.
        assertTrue("timed out", done())
    }

    /** Signs [email] in on a fresh local database with sync on, as a user of a new device; returns the user's id. */
    suspend fun signInFresh(email: String): String {
        // Clearing first drops the previous user's local rows and session, so the sign-in behaves
        // like a new device.
        SupabaseConfig.clearLocalData()
        // Repositories are rebuilt on the app database before signing in.
        SupabaseConfig.initRepositories(DatabaseFactory.getDatabase(DatabaseDriverFactory(app)))
        // The password matches the one newUser signs up with.
        assertTrue(SupabaseConfig.signIn(email, "secret-pass"))
        // Sync is switched on only after sign-in, so the test's own syncAll calls reach the
        // server.
        SupabaseConfig.isSyncUserEnabled = true
        return SupabaseConfig.currentUserId
    }

    /**
     * Signs up a random email and reads its id back from auth.users. It returns email to id and
     * leaves that user signed in on the current local database. The display name uses the email's
     * first nine characters, which are "user-" plus four UUID characters.
     */
    suspend fun newUser(): Pair<String, String> {
        val email = "user-${UUID.randomUUID()}@example.org"
        assertTrue(SupabaseConfig.signUp(email, "secret-pass", "User ${email.take(9)}"))
        return email to psql("select id from auth.users where email = :'a'", email)
    }

    /** Signs out and wipes the local data, as Settings' wipe does: later tests in this JVM start from a new user. */
    @After
    fun wipe() = runBlocking { SupabaseConfig.clearLocalData() }

    /**
     * Unlike the other tests, this one does not go through signInFresh. It signs up and signs in
     * itself, so it also covers a wrong password and the sign-in returning the server's user id.
     */
    @Test
    fun signedUpUserSyncsTodosAndGetsTheBotsReply() = runBlocking {
        SupabaseConfig.initRepositories(DatabaseFactory.getDatabase(DatabaseDriverFactory(app)))
        val email = "user-${UUID.randomUUID()}@example.org"
        assertTrue(SupabaseConfig.signUp(email, "secret-pass", "Test User"))
        // Only a thrown exception makes runCatching fail, so a wrong password must throw;
        // returning false would fail this assertion.
        assertTrue(runCatching { SupabaseConfig.signIn(email, "wrong-pass") }.isFailure)
        assertTrue(SupabaseConfig.signIn(email, "secret-pass"))
        val me = SupabaseConfig.currentUserId
        assertEquals(me, psql("select id from auth.users where email = :'a'", email))
        SupabaseConfig.isSyncUserEnabled = true

        // A todo made in the app reaches the todos table after a sync
        val todos = SupabaseConfig.getTodoRepository()
        // A random id and title, so the later psql lookup can only match this run's row.
        val todo = TodoTask(id = UUID.randomUUID().toString(), title = "From app ${UUID.randomUUID()}", updatedAt = System.currentTimeMillis())
        todos.save(todo)
        todos.syncAll()
        // Title and user_id are joined into one psql cell, which checks both the upload and that
        // the row belongs to the signed-in user.
        assertEquals("${todo.title}|$me", psql("select title || '|' || user_id from todos where id = :'a'", todo.id))

        // A row put in server-side reaches the app on the next sync
        val serverTitle = "From server ${UUID.randomUUID()}"
        // Only user_id and title are given, so the server fills in the id and the other columns.
        psql("insert into todos(user_id, title) values (:'a', :'b')", me, serverTitle)
        todos.syncAll()
        // The pulled row must be marked SYNCED locally, not only be present.
        assertTrue(todos.getAll().any { it.title == serverTitle && it.syncStatus == "SYNCED" })

        // A message to the AI bot gets the bot's reply through the chat tables
        SupabaseConfig.chatRepository.sendMessage(me, botId, "hello bot")
        // The message repository's sync brings the bot's server-side reply into the local table
        // read next.
        SupabaseConfig.chatMessageRepository.syncAll()
        val chat = SupabaseConfig.chatRepository.getMessagesFromLocal(me, botId)
        assertTrue(chat.any { it.senderId == me && it.message == "hello bot" && it.syncStatus == "SYNCED" })
        // The reply is identified only by its sender and by containing the sent text.
        assertTrue(chat.any { it.senderId == botId && it.message.contains("hello bot") })
    }

    @Test
    fun notesEventsAndContactsReachTheStandInWithTheirEditsAndDeletes() = runBlocking {
        // newUser signs up on the current database, and signInFresh then signs that user in again
        // on a cleared one.
        val me = signInFresh(newUser().first)
        val memos = SupabaseConfig.getMemoRepository(); val events = SupabaseConfig.calendarRepository; val contacts = SupabaseConfig.getContactRepository()
        // Syncs all three repositories in one call, used after each batch of local changes.
        suspend fun sync() { memos.syncAll(); events.syncAll(); contacts.syncAll() }
        // The 8-character tag doubles as the contact's first name, the only key the server row can
        // be found by.
        val tag = UUID.randomUUID().toString().take(8); val now = System.currentTimeMillis()
        val memo = Memo(UUID.randomUUID().toString(), "Note $tag", "Body", listOf("home", "work"), isPinned = true, color = "#FF0000", updatedAt = now)
        val event = Event(UUID.randomUUID().toString(), "Event $tag", startDatetime = now, endDatetime = now + 3_600_000, updatedAt = now)
        memos.save(memo); events.save(event)
        contacts.save(Contact("new_$now", firstName = tag, lastName = "Doe", cellphone = "+15550100", country = "US", updatedAt = now))
        // A contact deleted before its first sync never reaches the server and does not hold up the others
        contacts.save(Contact("new_${now + 1}", firstName = "Gone $tag", updatedAt = now)); contacts.delete("new_${now + 1}")
        // One sync must push the memo, the event and the surviving contact despite the deleted
        // unsynced contact.
        sync()
        // concat_ws prints a Postgres text array as {home,work} and booleans as t or f, so pinned
        // true reads "t".
        assertEquals("Note $tag|Body|{home,work}|t|#FF0000|$me", psql("select concat_ws('|', title, content, tags, is_pinned, color, user_id) from memos where id = :'a'", memo.id))
        // isCompleted was not set, so the server row must hold f.
        assertEquals("Event $tag|f|$me", psql("select concat_ws('|', title, is_completed, user_id) from events where id = :'a'", event.id))
        val contact = contacts.getAll().single { it.firstName == tag }
        // The server row is found by first_name and user_id, and its id must equal the id the
        // local contact now has.
        assertEquals("${contact.id}|Doe|+15550100|US", psql("select concat_ws('|', id, last_name, cellphone, country) from contact where first_name = :'a' and user_id = :'b'", tag, me))

        // Edits reach the server on the next sync
        memos.save(memo.copy(content = "Edited", isPinned = false, updatedAt = now + 1000))
        // Each edit carries an updatedAt 1000 ms after the synced copy, so it counts as the newer
        // version.
        events.save(event.copy(title = "Moved $tag", isCompleted = true, updatedAt = now + 1000))
        contacts.save(contact.copy(cellphone = "+15550199", updatedAt = now + 1000))
        sync()
        // Pinned went from true to false, so the row now reads "f".
        assertEquals("Edited|f", psql("select concat_ws('|', content, is_pinned) from memos where id = :'a'", memo.id))
        assertEquals("Moved $tag|t", psql("select concat_ws('|', title, is_completed) from events where id = :'a'", event.id))
        assertEquals("+15550199", psql("select cellphone from contact where id = :'a'", contact.id))

        // So do deletes, and the local rows go once the server has them gone
        memos.delete(memo.id); events.delete(event.id); contacts.delete(contact.id)
        sync()
        // Adds the three counts into one cell: "0" only when all three server rows are gone.
        assertEquals("0", psql("select (select count(*) from memos where id = :'a') + (select count(*) from events where id = :'b') + (select count(*) from contact where id = :'c')", memo.id, event.id, contact.id))
        // Local rows must disappear too once the deletes have reached the server.
        assertTrue(memos.getAll().none { it.id == memo.id } && events.getAll().none { it.id == event.id } && contacts.getAll().none { it.id == contact.id })
    }

    @Test
    @OptIn(ExperimentalTestApi::class)
    fun holidaysAndPhoneContactsComeFromTheStandIns() {
        // As its comment says, building this view model sets up the database and repositories that
        // the holiday and contact calls below use.
        val settings = SettingsViewModel(app)   // sets up the database and the repositories
        runBlocking {
            // Each triple is a country, a date in 2031 and a holiday name that the fetched list
            // for that country must contain.
            for ((country, date, name) in listOf(Triple("CA", "2031-07-01", "Canada Day"), Triple("JP", "2031-05-05", "Children's Day"))) {
                // fetchHolidays returns how many holidays it got, which must be positive before
                // the local repository is queried.
                assertTrue(SupabaseConfig.fetchHolidays(country, 2031) > 0)
                assertTrue(SupabaseConfig.holidayRepository.getHolidays(country, 2031).any { it.date == date && it.name == name })
            }
            // An unknown country code yields 0 rather than an error.
            assertEquals(0, SupabaseConfig.fetchHolidays("ZZ", 2031))
        }

        // Contacts opened before the import, with cloud sync off (the default), then left for the hub
        runAndroidComposeUiTest<ComponentActivity> {
            // Opening and leaving Contacts happens before any phone contacts exist, so the later
            // list must show the import and not a stale first load.
            setContent { SocialScreen() }
            val contactsCard = app.getString(R.string.tab_contacts)
            onNodeWithText(contactsCard).performClick()
            waitForIdle()
            // The back press goes through the activity's dispatcher on the UI thread, returning to
            // the hub.
            runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
            // Phone contacts are registered only after Contacts has been left.
            registerStandInContacts()
            settings.previewImportContacts()
            // Previewing is asynchronous, and the confirmation flag shows its count is ready.
            awaitMain { settings.uiState.value.showImportConfirm }
            assertEquals(3, settings.uiState.value.pendingImportCount)
            settings.confirmImportContacts()
            awaitMain { settings.uiState.value.importResultText != null && !settings.uiState.value.isImporting }
            // importResultText has the form "added|merged", for example "2|1". Both parts are
            // parsed as ints, and their sum must cover all three previewed contacts.
            val (added, merged) = settings.uiState.value.importResultText!!.split("|").map { it.toInt() }
            assertEquals(3, added + merged)
            val contacts = runBlocking { SupabaseConfig.getContactRepository().getAll() }
            val ada = contacts.single { it.email == "ada@example.org" }
            // The phone numbers keep their international form, and the city and country are copied
            // field by field.
            assertEquals(listOf("Ada", "Lovelace", "+442079460001", "+442079460101", "London", "United Kingdom"),
                listOf(ada.firstName, ada.lastName, ada.cellphone, ada.workPhone, ada.city, ada.country))
            assertTrue(contacts.any { it.firstName == "Grace" && it.homePhone == "+15550102001" && it.state == "VA" })
            // Opened again, Contacts lists the imported contacts
            onNodeWithText(contactsCard).performClick()
            // waitUntil alone does not advance the main looper, so waitForIdle runs inside the
            // condition until the imported name appears.
            waitUntil(timeoutMillis = 20_000) { waitForIdle(); onAllNodes(hasText("Ada Lovelace")).fetchSemanticsNodes().isNotEmpty() }
        }
        // Cancels the view model's coroutines so they do not outlive the test into wipe.
        settings.viewModelScope.cancel()
    }

    @Test
    fun realTimeSyncBringsAServerSideTodoWithoutAManualSync() = runBlocking {
        val me = signInFresh(newUser().first)
        // Real-time frequency must be set before startSync, which starts the background loop.
        SupabaseConfig.syncFrequency = SyncManager.FREQ_REALTIME
        startSync()
        // The background loop's first sync is over; the next one is a minute away
        awaitMain { SyncManager.syncStatus.value == SyncManagerState.SUCCESS }
        val title = "Real-time ${UUID.randomUUID()}"
        // The row is written server-side only, so it can reach the app only through the running
        // sync.
        psql("insert into todos(user_id, title) values (:'a', :'b')", me, title)
        // awaitMain takes a plain condition, so the suspending getAll is wrapped in runBlocking on
        // each check.
        awaitMain { runBlocking { SupabaseConfig.getTodoRepository().getAll() }.any { it.title == title } }
    }

    @Test
    fun chatImageIsServedBackByItsPublicUrl() = runBlocking {
        val me = signInFresh(newUser().first)
        // Builds a 16×12 bitmap filled with one colour and encodes it as PNG at quality 100, so
        // the same colour always gives the same bytes.
        fun png(color: Int) = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()
        // The non-null name returned by the upload is what sendMessage attaches to an empty-text
        // message.
        val name = SupabaseConfig.chatRepository.uploadChatImage(me, "My Photo.png", png(Color.BLUE))!!
        SupabaseConfig.chatRepository.sendMessage(me, botId, "", name)
        // The sent message is the only one from this user, and its imageUrl is the public address
        // checked next.
        val url = SupabaseConfig.chatRepository.getMessagesFromLocal(me, botId).single { it.senderId == me }.imageUrl!!
        // The served bytes must equal compressImage applied to the same PNG, so the stored file is
        // the compressed form.
        assertArrayEquals(LocalImageManager.compressImage(png(Color.BLUE)), URL(url).readBytes())
        // A second image of the same name, sent within the same minute, leaves the first one as it was
        SupabaseConfig.chatRepository.uploadChatImage(me, "My Photo.png", png(Color.RED))
        // Re-uploading a red image under the same file name must not change what the first URL
        // serves.
        assertArrayEquals(LocalImageManager.compressImage(png(Color.BLUE)), URL(url).readBytes())
    }

    @Test
    fun chatBetweenTwoUsersThroughTheViewModel() = runBlocking {
        // Two users created up front; the tag keeps this run's message texts unique.
        val (emailA, a) = newUser(); val (emailB, b) = newUser(); val tag = UUID.randomUUID().toString().take(8)
        // Status of the connection from a to b. The direction matters because A is always the
        // requester.
        val link = "select status from chat_connections where requester_id = :'a' and recipient_id = :'b'"
        /** [email] signs in on a fresh device, syncs the chat and opens the chat screen's view model, with [other]'s chat if given. */
        suspend fun open(email: String, me: String, other: String? = null): ChatViewModel {
            // Each call clears local data and signs in again, so each user sees only what the
            // server syncs to them.
            signInFresh(email)
            SupabaseConfig.chatConnectionRepository.syncAll(); SupabaseConfig.chatMessageRepository.syncAll()
            val vm = ChatViewModel(app)
            // Waits until the view model shows this user and has loaded at least one connection.
            awaitMain { vm.uiState.value.currentUser?.id == me && vm.uiState.value.connections.isNotEmpty() }
            // Selecting the other user's profile loads that conversation into uiState.messages.
            other?.let { vm.selectUser(SupabaseConfig.chatRepository.getProfile(it)!!) }
            return vm
        }
        fun texts(vm: ChatViewModel) = vm.uiState.value.messages.map { it.message }

        // A finds B by email and invites; B accepts and writes
        var vm = open(emailA, a)
        // The email is padded with spaces, and the search must still return exactly B.
        vm.searchUsers(" $emailB ")
        awaitMain { vm.uiState.value.availableUsers.map { it.id } == listOf(b) }
        vm.sendInvite(b)
        awaitMain { psql(link, a, b) == "pending" }
        // A's view model is cancelled before B signs in, so its collectors stop reading shared
        // SupabaseConfig state.
        vm.viewModelScope.cancel()
        vm = open(emailB, b)
        // After B's fresh sync, A's invite is the one pending connection with A as requester.
        val invite = vm.uiState.value.connections.single { it.requesterId == a && it.status == "pending" }
        vm.updateConnectionStatus(invite.id, "accepted")
        awaitMain { psql(link, a, b) == "accepted" }
        vm.selectUser(SupabaseConfig.chatRepository.getProfile(a)!!)
        vm.sendMessage("Hi A $tag")
        // The message counts as sent only once it is shown and marked SYNCED.
        awaitMain { texts(vm) == listOf("Hi A $tag") && vm.uiState.value.messages[0].syncStatus == "SYNCED" }
        vm.viewModelScope.cancel()

        // A sees it, answers twice, edits the first answer and deletes the second
        vm = open(emailA, a, b)
        awaitMain { texts(vm) == listOf("Hi A $tag") }
        vm.sendMessage("Hello B $tag")
        // Waits for the first answer to show before sending the second.
        awaitMain { texts(vm).size == 2 }
        vm.sendMessage("Oops $tag")
        // SyncManager's first sync after the sign-in has ended: a pull still running would bring the deleted row back
        awaitMain { texts(vm).size == 3 && vm.uiState.value.messages.all { it.syncStatus == "SYNCED" } && !SyncManager.isSyncing.value }
        // Drops B's message and takes the ids of A's two answers, in sending order.
        val (hello, oops) = vm.uiState.value.messages.drop(1).map { it.id }
        vm.editMessage(hello, "Hello B, edited $tag")
        vm.deleteMessage(oops)
        awaitMain { texts(vm) == listOf("Hi A $tag", "Hello B, edited $tag") }
        // string_agg over A's messages to B must yield just the edited text, proving the delete
        // reached the server too.
        assertEquals("Hello B, edited $tag", psql("select string_agg(message, ',') from chat_messages where sender_id = :'a' and receiver_id = :'b'", a, b))
        vm.viewModelScope.cancel()

        // B sees the edit and not the deleted message after a sync, then blocks A
        vm = open(emailB, b, a)
        awaitMain { texts(vm) == listOf("Hi A $tag", "Hello B, edited $tag") }
        // A later edit of that older message reaches B with the next sync
        psql("update chat_messages set message = :'b' where id = :'a'", hello, "Edited again $tag")
        // Reselecting A after the sync reloads the conversation from the updated local rows.
        SupabaseConfig.chatMessageRepository.syncAll(); vm.selectUser(SupabaseConfig.chatRepository.getProfile(a)!!)
        awaitMain { texts(vm) == listOf("Hi A $tag", "Edited again $tag") }
        // Deselecting after blocking leaves no open conversation while the status is written.
        vm.updateConnectionStatus(invite.id, "blocked"); vm.selectUser(null)
        awaitMain { psql(link, a, b) == "blocked" }
        vm.viewModelScope.cancel()

        // A's connection to B is no longer an accepted one after a sync
        vm = open(emailA, a)
        // After A's fresh sync, the only connection involving B has status blocked.
        assertEquals(listOf("blocked"), vm.uiState.value.connections.filter { b in listOf(it.requesterId, it.recipientId) }.map { it.status })
        vm.viewModelScope.cancel()
    }

    @Test
    fun discussionTopicsBetweenThreeUsers() = runBlocking {
        // Three users; C's id is not needed because C is only checked by what it can see.
        val (emailA, a) = newUser(); val (emailB, b) = newUser(); val (emailC, _) = newUser()
        // The admin role goes straight into user_roles, and A's view model must then report
        // isAdmin.
        psql("insert into user_roles(user_id, role) values (:'a', 'admin')", a)
        val title = "Private ${UUID.randomUUID()}"
        fun topic(vm: DiscussionViewModel, title: String) = vm.uiState.value.topics.find { it.title == title }
        // Pushes and pulls topics and their comments, used between user switches.
        suspend fun syncTopics() { SupabaseConfig.discussionRepository.syncAll(true); SupabaseConfig.discussionCommentRepository.syncAll(true) }

        // A creates a private topic with B as member
        signInFresh(emailA)
        var vm = DiscussionViewModel()
        awaitMain { vm.uiState.value.isAdmin }
        vm.createTopic(title, "Hello B", isPublic = false, participants = listOf(b))
        awaitMain { topic(vm, title) != null && !vm.uiState.value.isLoading }
        syncTopics()
        val id = topic(vm, title)!!.id
        // participants prints as {b,a}: the listed member B comes first, followed by the creator
        // A.
        assertEquals("false|{$b,$a}", psql("select is_public || '|' || participants::text from discussion_topics where id = :'a'", id))
        vm.viewModelScope.cancel()

        // B sees it after a sync, comments and reacts (then changes the reaction)
        signInFresh(emailB)
        syncTopics()
        vm = DiscussionViewModel()
        awaitMain { topic(vm, title) != null }
        // Selecting the topic first makes the posted comment appear in uiState.comments.
        vm.selectTopic(topic(vm, title)); vm.postComment(id, "Hi A, from B")
        awaitMain { vm.uiState.value.comments.any { it.content == "Hi A, from B" } && !vm.uiState.value.isLoading }
        syncTopics()
        vm.toggleTopicReaction(id, "like")
        // The server must hold exactly one reaction, like.
        awaitMain { psql("select string_agg(reaction_type, ',') from discussion_topic_reactions where topic_id = :'a'", id) == "like" }
        vm.toggleTopicReaction(id, "love")
        // The second toggle replaces B's reaction rather than adding one. The wait also needs the
        // reaction's id to no longer be "temp".
        awaitMain { topic(vm, title)!!.reactions.map { it.reactionType to it.userId } == listOf("love" to b) && topic(vm, title)!!.reactions[0].id != "temp" }
        assertEquals("love", psql("select string_agg(reaction_type, ',') from discussion_topic_reactions where topic_id = :'a'", id))
        vm.viewModelScope.cancel()

        // A sees the comment after a sync and removes B; a public topic made by A (an admin)
        signInFresh(emailA)
        syncTopics()
        // The comment is read from the repository after A's sync, with B as its author.
        assertTrue(SupabaseConfig.discussionRepository.getComments(id).any { it.content == "Hi A, from B" && it.userId == b })
        vm = DiscussionViewModel()
        awaitMain { topic(vm, title) != null && vm.uiState.value.isAdmin }
        vm.removeParticipant(id, b)
        // Removing B leaves A as the only participant.
        awaitMain { topic(vm, title)!!.participants == listOf(a) }
        val publicTitle = "Public ${UUID.randomUUID()}"
        vm.createTopic(publicTitle, "For everyone", isPublic = true)
        awaitMain { topic(vm, publicTitle) != null && !vm.uiState.value.isLoading }
        syncTopics()
        vm.viewModelScope.cancel()

        // B no longer sees the private topic; a third user sees the public one only
        signInFresh(emailB)
        syncTopics()
        // After B's fresh sync, the private topic B was removed from is absent.
        assertFalse(SupabaseConfig.discussionRepository.getAll().any { it.id == id })
        signInFresh(emailC)
        syncTopics()
        val seen = SupabaseConfig.discussionRepository.getAll()
        // C was never a member, so only the public topic reaches C.
        assertTrue(seen.any { it.title == publicTitle && it.isPublic } && seen.none { it.id == id })
    }
}
