/*
 * Drives the password manager screen under Robolectric against the app's real local database. The
 * test first builds SupabaseConfig's repositories on that database, then creates the view model
 * and the screen. Its one test is a chain of steps that share one view model and one screen, so
 * each step depends on the state the step before left. A PIN must exist before an entry can be
 * added. The entry's stored ciphertext is then reused for both decrypt checks, the one while
 * locked and the one after unlocking.
 */
package com.brinorel.lifecompanion.android

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brinorel.lifecompanion.android.ui.fortune.PasswordManagerScreen
import com.brinorel.lifecompanion.android.viewmodel.fortune.PasswordManagerViewModel
import com.brinorel.lifecompanion.db.DatabaseDriverFactory
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.utils.SupabaseConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Signed out (no server): set a PIN, add an entry (cached encrypted), lock, a wrong PIN is refused, unlock with
 * the saved PIN, the password decrypts. A guest's list stays empty and a typed PIN is only checked against the
 * server's hash, so listing entries and unlocking by typed PIN need a signed-in user.
 */
@RunWith(RobolectricTestRunner::class)
class PasswordManagerScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun pinEntryLockUnlockAndDecrypt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val db = DatabaseFactory.getDatabase(DatabaseDriverFactory(app))
        SupabaseConfig.initRepositories(db)
        val viewModel = PasswordManagerViewModel()
        compose.setContent { PasswordManagerScreen(viewModel) }

        // onNode fails when more than one node matches, so the fresh screen must show exactly one
        // text field here; 1234 becomes the PIN.
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText(app.getString(R.string.password_manager_setup_pin)).performClick()
        compose.waitForIdle()

        // nanoTime makes the name unique, because the database file may hold entries from earlier
        // runs and cached() takes the first row with this name.
        val name = "Mail ${System.nanoTime()}"
        compose.onNodeWithContentDescription(app.getString(R.string.password_manager_add_title)).performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        // Values go into the add form's fields by position, so this order must follow the form's
        // field order; s3cret! is the password checked at the end.
        listOf("Work/Mail", name, "https://mail.example", "me", "s3cret!", "n").forEachIndexed { i, v -> fields[i].performTextInput(v) }
        compose.onNodeWithText(app.getString(R.string.save)).performClick()
        // The signed-out entry is cached under the user id GUEST; waitUntil polls for the
        // asynchronous save for up to 10 seconds.
        fun cached() = db.passwordQueries.getPasswordEntries("GUEST").executeAsList().firstOrNull { it.name == name }
        compose.waitUntil(10_000) { cached() != null }
        val stored = cached()!!.encryptedPassword
        assertTrue(stored.startsWith("AES:") && !stored.contains("s3cret"))

        compose.onNodeWithContentDescription("Lock").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("9999")
        compose.onNodeWithText(app.getString(R.string.password_manager_unlock)).performClick()
        // 9999 differs from the PIN 1234, so the refusal shows as the Incorrect PIN text, and
        // while locked decryptPasswordSync answers LOCKED instead of plaintext.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Incorrect PIN").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("LOCKED", viewModel.decryptPasswordSync(stored))

        // The add button coming back marks the unlocked list, and only then does the same stored
        // ciphertext decrypt to s3cret!.
        compose.onNodeWithText(app.getString(R.string.password_manager_biometric)).performClick()
        val add = app.getString(R.string.password_manager_add_title)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(add).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("s3cret!", viewModel.decryptPasswordSync(stored))
    }
}
