/*
 * Seeds the local database with a profile for a peer and an accepted connection between it and the
 * current user, then checks through ChatScreen that the peer is listed and that a message typed
 * into the open chat appears. The user id is stored in settings before the view model is built,
 * and the ids are unique on every run so earlier rows do not interfere.
 */
package com.brinorel.lifecompanion.android

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brinorel.lifecompanion.android.ui.ChatScreen
import com.brinorel.lifecompanion.android.viewmodel.ChatViewModel
import com.brinorel.lifecompanion.db.DatabaseDriverFactory
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.utils.SupabaseConfig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An accepted connection from the local database is listed; opening it, a typed message shows in the chat. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun messageTypedInOpenChatIsShown() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val db = DatabaseFactory.getDatabase(DatabaseDriverFactory(app))
        SupabaseConfig.initRepositories(db)
        // nanoTime suffixes keep both ids new on each run of the same database.
        val me = "chat-test-me-${System.nanoTime()}"
        val peer = "chat-test-peer-${System.nanoTime()}"
        // The connection's first side is stored as persisted_user_id, so that user is the one the
        // chat is opened as.
        SupabaseConfig.settings.putString("persisted_user_id", me)
        // The peer's profile supplies the "Peer …" name the connection list shows.
        db.appDatabaseQueries.insertProfile(peer, null, "Peer $peer", null, null, "en", "USD", "")
        // Only an accepted connection is expected to be listed; the row is marked as already
        // synced.
        db.appDatabaseQueries.insertConnection("conn-$peer", me, peer, "accepted", 0L, "SYNCED")

        val viewModel = ChatViewModel(app)
        compose.setContent { ChatScreen(viewModel) }

        compose.waitUntil(10_000) { compose.onAllNodesWithText("Peer $peer").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Peer $peer").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Hello peer")
        // The send button is picked as the clickable node next to the text field that is neither a
        // text field nor has a content description, which sets it apart from icon buttons that
        // carry one.
        val send = hasClickAction() and !hasSetTextAction() and hasAnySibling(hasSetTextAction()) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        compose.onNode(send).performClick()

        compose.waitUntil(10_000) { compose.onAllNodesWithText("Hello peer").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Hello peer").assertExists()
    }
}
