package com.brinorel.lifecompanion.android

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brinorel.lifecompanion.android.ui.TodoScreen
import com.brinorel.lifecompanion.android.viewmodel.TodoViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Todo tab: a new user adds a task and sees it in the list. */
@RunWith(RobolectricTestRunner::class)
class TodoScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun addedTodoIsListed() {
        val activity = compose.activity
        val viewModel = TodoViewModel(activity.application)
        compose.runOnUiThread { activity.setContent { TodoScreen(viewModel) } }

        compose.onNodeWithText(activity.getString(R.string.no_todos)).assertExists()
        compose.onNodeWithContentDescription(activity.getString(R.string.add_todo)).performClick()
        compose.onNodeWithText(activity.getString(R.string.title)).performTextInput("Buy milk")
        // Tapping the Medium label and then Urgent changes the new task's priority to Urgent,
        // which the check below finds on the listed task.
        compose.onNodeWithText(activity.getString(R.string.priority_medium)).performClick()
        compose.onNodeWithText(activity.getString(R.string.priority_urgent)).performClick()
        compose.onNodeWithText(activity.getString(R.string.save)).performClick()

        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Buy milk")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(activity.getString(R.string.priority_urgent)).assertExists()
        // Once a task is listed, the empty-list text must be gone.
        compose.onNodeWithText(activity.getString(R.string.no_todos)).assertDoesNotExist()
    }
}
