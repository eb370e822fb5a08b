/*
 * Drives the real settings and calendar screens under Robolectric against the backend, keeping
 * tests apart with random account emails and a local wipe before and after each one. The helpers
 * resolve string resources so expected texts follow the app's strings, find text fields by their
 * label and buttons by their text, and poll through await, which advances the main looper in 50 ms
 * steps so view-model delays and the lockout countdown move on while the test waits. The first
 * test walks the sign-in flow in a fixed order, and the second checks that a country toggled in
 * settings brings its holidays into the month grid.
 */
package com.brinorel.lifecompanion

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.ui.CalendarScreen
import com.brinorel.lifecompanion.android.ui.SettingsScreen
import com.brinorel.lifecompanion.android.viewmodel.CalendarViewModel
import com.brinorel.lifecompanion.android.viewmodel.SettingsViewModel
import com.brinorel.lifecompanion.android.viewmodel.ViewType
import com.brinorel.lifecompanion.data.models.Memo
import com.brinorel.lifecompanion.utils.SupabaseConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.UUID

/** The Settings tab and the calendar against the running backend stand-in (stubs/supabase, started by build/test.sh). */
@RunWith(RobolectricTestRunner::class)
class SettingsStandInTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Formats a string resource with arguments, so expected texts such as "signed in as" follow
     * the app's own wording.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Returns true or false instead of throwing, so it can be polled inside await.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [done], moving the main looper's clock on (the view model's delays and countdown run on it). */
    private fun await(done: () -> Boolean) = compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }
    private fun waitFor(text: String) = await { shown(hasText(text)) }
    /**
     * Text fields are found by their label, which hasText matches together with the editable text.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(text(label)))
    /**
     * Scrolls the button into view first, except for dialog buttons, which are tapped where they
     * are.
     */
    private fun tap(label: String, inDialog: Boolean = false) = compose.onNode(hasText(label) and hasClickAction()).apply { if (!inDialog) performScrollTo() }.performClick()

    /** Each test starts and ends signed out on an empty device. */
    @Before @After
    fun wipe() = runBlocking { SupabaseConfig.clearLocalData() }

    @Test
    fun signUpSignInWipePromptForAnotherAccountSignOutAndLockout() {
        // A second account is registered straight through SupabaseConfig, so signing into it later
        // finds another account's data on the device.
        val other = "user-${UUID.randomUUID()}@example.org"
        runBlocking { SupabaseConfig.signUp(other, "Secret-pass1", "Other User") }
        // The view model is kept so the test can read uiState directly rather than only the
        // screen.
        val vm = SettingsViewModel(app)
        compose.setContent { SettingsScreen(vm) }

        // Sign up with a full name, then sign in: the profile has the name
        val email = "user-${UUID.randomUUID()}@example.org"
        field(R.string.email).performTextInput(email)
        // The email typed before switching to sign-up stays in the field, so only the remaining
        // fields are filled.
        tap(text(R.string.dont_have_account))
        field(R.string.password).performTextInput("Secret-pass1")
        field(R.string.confirm_password).performTextInput("Secret-pass1")
        field(R.string.full_name).performTextInput("Ada Tester")
        tap(text(R.string.sign_up))
        waitFor(text(R.string.signup_success))
        tap(text(R.string.ok), inDialog = true)
        // Back in sign-in mode the email is still filled in, so only the password is typed again.
        tap(text(R.string.already_have_account))
        field(R.string.password).performTextInput("Secret-pass1")
        tap(text(R.string.sign_in))
        waitFor(text(R.string.signed_in_as, email))
        // Sign-out stays disabled until the sign-in's session check has finished
        await { vm.uiState.value.profileFullname == "Ada Tester" && !vm.uiState.value.isLoading }

        // A note of this account stays on the device after signing out
        val note = Memo(UUID.randomUUID().toString(), "Ada's note", "")
        runBlocking { SupabaseConfig.getMemoRepository().save(note) }
        tap(text(R.string.sign_out))
        // After sign-out authEmail still holds the last email, which the next steps rely on.
        await { !vm.uiState.value.isAuthenticated && vm.uiState.value.authEmail == email && !vm.uiState.value.isLoading }

        // Another account signing in is asked to wipe it; confirmed, the data goes and that account is signed in
        field(R.string.email).performTextReplacement(other)
        field(R.string.password).performTextInput("Secret-pass1")
        tap(text(R.string.sign_in))
        waitFor(text(R.string.wipe_data_confirm_msg))
        tap(text(R.string.confirm), inDialog = true)
        waitFor(text(R.string.signed_in_as, other))
        // The note saved under the first account must be gone from the local repository after the
        // confirmed wipe.
        assertTrue(runBlocking { SupabaseConfig.getMemoRepository().getAll() }.none { it.id == note.id })
        assertEquals(other, SupabaseConfig.getCurrentUserEmail())

        // Signed out, a wrong password is refused; the fifth failure starts the 30 s lockout, which counts down
        await { !vm.uiState.value.isLoading }
        tap(text(R.string.sign_out))
        await { !vm.uiState.value.isAuthenticated && vm.uiState.value.authEmail == other && !vm.uiState.value.isLoading }
        // The wrong password is typed once and stays in the field for all five attempts.
        field(R.string.password).performTextInput("Wrong-pass1")
        repeat(5) {
            tap(text(R.string.sign_in))
            // Each attempt is allowed to settle before the next tap, so five separate failures are
            // counted rather than taps merged into one.
            await { !vm.uiState.value.isLoading && vm.uiState.value.error == text(R.string.login_failed) }
        }
        // Seeing 30 and then 29 shows that the countdown ticks, driven by the looper steps inside
        // await.
        waitFor(text(R.string.account_locked_out, 30))
        waitFor(text(R.string.account_locked_out, 29))
        tap(text(R.string.sign_in))
        // A tap during lockout must show the lockout message. The expected text takes the current
        // lockoutRemaining because time keeps moving.
        assertEquals(text(R.string.account_locked_out, vm.uiState.value.lockoutRemaining), vm.uiState.value.error)
    }

    @Test
    fun holidaysOfACountryChosenInSettingsShowOnTheirDayInTheMonthView() {
        // The settings view model is never composed; it is only used to toggle the country that
        // the calendar then reads.
        val settings = SettingsViewModel(app)
        val calendar = CalendarViewModel(app)
        calendar.setViewType(ViewType.MONTH)
        // Opens the month view at the 26th of December of the current year.
        calendar.navigateToDate(Calendar.getInstance().apply { set(Calendar.MONTH, Calendar.DECEMBER); set(Calendar.DAY_OF_MONTH, 26) }.timeInMillis)
        compose.setContent { CalendarScreen(calendar) }
        // Great Britain's holidays come only from the holiday service (the native engine knows US and CN)
        settings.toggleHolidayCountry("GB")
        // One merged day cell must carry both the day number and the holiday's name.
        await { shown(hasText("26") and hasText("St. Stephen's Day")) }
    }
}
