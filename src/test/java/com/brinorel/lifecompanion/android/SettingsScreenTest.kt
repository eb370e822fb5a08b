/*
 * Renders the Settings screen on its own, with no repositories set up, and drives it by its
 * visible English labels. The startup provider must be registered before each test so that
 * SupabaseConfig's settings can be read and written while the screen is composed.
 */
package com.brinorel.lifecompanion.android

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import com.brinorel.lifecompanion.android.ui.SettingsScreen
import com.brinorel.lifecompanion.utils.SupabaseConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Settings tab without a server: the sign-in form's validation and the dark-mode choice. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun startSettings() {
        // multiplatform-settings' no-arg Settings() gets its Context from androidx.startup.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brinorel.lifecompanion.androidx-startup")
    }

    @Test
    fun signInWithoutEmailShowsTheValidationMessage() {
        compose.setContent { SettingsScreen() }
        // Sign in is tapped with the email field left empty, so the validation message is the
        // expected result.
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Enter a valid email address").assertExists()
    }

    @Test
    fun darkModeChoiceIsStoredAtOnce() {
        compose.setContent { SettingsScreen() }
        // The theme choice sits lower on the screen, so it is scrolled into view before the tap.
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        compose.waitForIdle()
        // The three checks cover the property, the flow that observers read and the persisted
        // dark_mode key, and the tap alone must update all of them.
        assertEquals("dark", SupabaseConfig.darkMode)
        assertEquals("dark", SupabaseConfig.darkModeFlow.value)
        assertEquals("dark", SupabaseConfig.settings.getString("dark_mode", ""))
        // Switching back to Light shows that the flow follows each change, not only the first one.
        compose.onNodeWithText("Light").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("light", SupabaseConfig.darkModeFlow.value)
    }
}
