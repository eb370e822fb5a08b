/*
 * Renders the subscription screen signed out: the repositories are built on the local database and
 * persisted_user_id is removed, so no user left by an earlier test carries over. The test checks
 * plan texts built from string resources, then taps the trial button and waits for the refusal to
 * appear.
 */
package com.brinorel.lifecompanion.android

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.brinorel.lifecompanion.android.ui.fms.SubscriptionScreen
import com.brinorel.lifecompanion.db.DatabaseDriverFactory
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.utils.SupabaseConfig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed out, the subscription screen shows the free plan and the default prices, and the trial asks to sign in first. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun signedOutShowsFreePlanAndRefusesTrial() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SupabaseConfig.initRepositories(DatabaseFactory.getDatabase(DatabaseDriverFactory(app)))
        SupabaseConfig.settings.remove("persisted_user_id")
        compose.setContent { SubscriptionScreen(onBack = {}) }

        compose.onNodeWithText("${app.getString(R.string.current_plan)}: ${app.getString(R.string.plan_free)}").assertExists()
        // The yearly price is expected in its default value, printed as a Double with one decimal,
        // 99.0, not in a two-decimal money format.
        compose.onNodeWithText("${app.getString(R.string.plan_pro_yearly)}: 99.0 USD").assertExists()
        // 28 fills the number in the trial button's format string; the button lies below the fold,
        // hence the scroll before the tap.
        compose.onNodeWithText(app.getString(R.string.start_free_trial_format, 28)).performScrollTo().performClick()

        val signIn = app.getString(R.string.signin_to_start_trial)
        // With no signed-in user, the answer to the tap must be the sign-in prompt, awaited for up
        // to 5 seconds.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(signIn).fetchSemanticsNodes().isNotEmpty() }
    }
}
