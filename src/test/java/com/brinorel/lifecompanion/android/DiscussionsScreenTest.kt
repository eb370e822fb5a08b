/*
 * Saves a public guest topic and a comment through the discussion repository, then drives
 * DiscussionsScreen to list the topic, open it and show its content and comment box. It then
 * leaves the topic and starts a comment load for it directly on the view model, checking that the
 * result of a load that ends after the topic was left never reaches the state. The topic title
 * carries a random id, so a row left by an earlier run cannot match.
 */
package com.brinorel.lifecompanion.android

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.brinorel.lifecompanion.android.ui.DiscussionsScreen
import com.brinorel.lifecompanion.android.viewmodel.DiscussionViewModel
import com.brinorel.lifecompanion.data.models.DiscussionTopic
import com.brinorel.lifecompanion.db.DatabaseDriverFactory
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.utils.SupabaseConfig
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A topic saved locally through the repository is listed, and opening it shows its content and the comment box; a
 * comment load for it that ends after the topic was left shows nothing.
 */
@RunWith(RobolectricTestRunner::class)
class DiscussionsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun savedTopicIsListedAndOpens() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SupabaseConfig.initRepositories(DatabaseFactory.getDatabase(DatabaseDriverFactory(app)))
        val id = UUID.randomUUID().toString()
        val title = "Garden plans $id"
        runBlocking {
            SupabaseConfig.discussionRepository.createAndSave(
                DiscussionTopic(id = id, userId = "GUEST", title = title, content = "Plant tomatoes in May",
                    isPublic = true, createdAt = "2026-01-01T10:00:00Z", updatedAt = 1L)
            )
            // One comment is stored so that opening the topic must load a non-empty list.
            SupabaseConfig.discussionRepository.addComment(id, "First comment")
        }
        val viewModel = DiscussionViewModel()
        compose.setContent { DiscussionsScreen(viewModel) }

        compose.waitUntil(10_000) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(title).performClick()

        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Plant tomatoes in May")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(app.getString(R.string.discussion_comments)).assertExists()
        compose.onNodeWithText(app.getString(R.string.discussion_write_comment)).assertExists()

        // Waits for the comments loaded on opening, so the empty list checked later can only come
        // from the cleared state.
        compose.waitUntil(10_000) { viewModel.uiState.value.comments.isNotEmpty() }
        viewModel.selectTopic(null)
        // The topic's comment load (as a post's) ends after it was left
        viewModel.loadComments(id)
        // Gives the late load half a second of wall-clock time to finish before the state is read.
        Thread.sleep(500)
        compose.waitForIdle()
        // Comparing contents shows which comments leaked, if any, when the check fails.
        assertEquals(emptyList<String>(), viewModel.uiState.value.comments.map { it.content })
    }
}
