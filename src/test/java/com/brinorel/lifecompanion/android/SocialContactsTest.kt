/*
 * Builds the repositories on the app's local database, shows the Social hub and walks through
 * adding a contact, finding every control by its string resource. The first name carries a number
 * taken from nanoTime so that the search matches only this run's contact, even when the database
 * still holds contacts from earlier runs.
 */
package com.brinorel.lifecompanion.android

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brinorel.lifecompanion.android.ui.SocialScreen
import com.brinorel.lifecompanion.db.DatabaseDriverFactory
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.utils.SupabaseConfig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens Contacts from the Social hub, adds a contact, searches it by first name and finds it listed. */
@RunWith(RobolectricTestRunner::class)
class SocialContactsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun addedContactIsFoundBySearch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SupabaseConfig.initRepositories(DatabaseFactory.getDatabase(DatabaseDriverFactory(app)))
        val first = "Zelda${System.nanoTime() % 100000}"
        compose.setContent { SocialScreen() }

        compose.onNodeWithText(app.getString(R.string.tab_contacts)).performClick()
        compose.onNodeWithContentDescription(app.getString(R.string.add_contact)).performClick()
        // Fields are found by their label text, so the first-name and last-name labels must each
        // appear only once on the form.
        compose.onNodeWithText(app.getString(R.string.first_name)).performTextInput(first)
        compose.onNodeWithText(app.getString(R.string.last_name)).performTextInput("Quill")
        compose.onNodeWithText(app.getString(R.string.save)).performClick()

        // The search is typed right after Save with no wait, so the list has to pick the contact
        // up once the save lands; waitUntil allows for that delay.
        compose.onNodeWithText(app.getString(R.string.search_contacts)).performTextInput(first)
        // A listed contact shows its first and last name joined by one space.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("$first Quill")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("$first Quill")).assertIsDisplayed()
        // The empty-result text must also be absent, which shows that the search matched instead
        // of showing nothing.
        compose.onNode(hasText(app.getString(R.string.no_contacts_found))).assertDoesNotExist()
    }
}
