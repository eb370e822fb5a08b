/*
 * Launches MainActivity and replaces its content with NotesScreen bound to a new MemoViewModel,
 * then adds a note the way a user would: the add button, the title, content and tags fields found
 * by their labels, and save. Waiting for the empty-list text first makes sure the screen has
 * loaded before the dialog is opened. The saved note must show its title, its content, and its
 * comma-separated tags rendered as hashtags, and the empty-list text must be gone.
 */
package com.brinorel.lifecompanion.android

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brinorel.lifecompanion.android.ui.NotesScreen
import com.brinorel.lifecompanion.android.viewmodel.MemoViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notes tab: a new user adds a note with tags and sees it in the list. */
@RunWith(RobolectricTestRunner::class)
class NotesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun addedNoteIsListed() {
        val activity = compose.activity
        val viewModel = MemoViewModel(activity.application)
        // setContent on the activity has to run on the UI thread.
        compose.runOnUiThread { activity.setContent { NotesScreen(viewModel) } }

        compose.waitUntil(5_000) { compose.onAllNodes(hasText(activity.getString(R.string.no_notes))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(activity.getString(R.string.add_note)).performClick()
        compose.onNodeWithText(activity.getString(R.string.title)).performTextInput("Groceries")
        compose.onNodeWithText(activity.getString(R.string.note_content)).performTextInput("Milk and bread")
        // Tags are typed comma-separated with a space; the list is expected to show them as "#home
        // #shop".
        compose.onNodeWithText(activity.getString(R.string.note_tags)).performTextInput("home, shop")
        compose.onNodeWithText(activity.getString(R.string.save)).performClick()

        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Groceries")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Milk and bread").assertExists()
        compose.onNodeWithText("#home #shop").assertExists()
        compose.onNodeWithText(activity.getString(R.string.no_notes)).assertDoesNotExist()
    }
}
