/*
 * Drives CalendarScreen under Robolectric with a view model backed by the local database, which
 * each test opens through SupabaseConfig before building the view model. One test adds an event
 * through the add button and dialog and waits for it to appear in the day view. Another sets a
 * Monday-first locale and reads the month header's letters from left to right. The third adds
 * recurring events and checks the occurrences the view model expands for the month shown. Each
 * test sets the view type before composing, so the screen opens directly in the view under test.
 */
package com.brinorel.lifecompanion.android

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brinorel.lifecompanion.android.ui.CalendarScreen
import com.brinorel.lifecompanion.android.viewmodel.CalendarViewModel
import com.brinorel.lifecompanion.android.viewmodel.ViewType
import com.brinorel.lifecompanion.data.models.Event
import com.brinorel.lifecompanion.data.models.RecurrenceRule
import com.brinorel.lifecompanion.db.DatabaseDriverFactory
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.utils.SupabaseConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Locale

/** Adds an event with the add button and the dialog, as a user would, and finds it in the day view; the month view's header in a Monday-first locale; recurring occurrences in a month view. */
@RunWith(RobolectricTestRunner::class)
class CalendarDayViewTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun addedEventIsListedInDayView() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SupabaseConfig.initRepositories(DatabaseFactory.getDatabase(DatabaseDriverFactory(app)))
        val viewModel = CalendarViewModel(app)
        viewModel.setViewType(ViewType.DAY)
        compose.setContent { CalendarScreen(viewModel) }

        compose.onNodeWithContentDescription("Add Event").performClick()
        // The first editable field of the dialog gets the event's name; the other fields keep
        // their defaults.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Dentist")
        compose.onNodeWithText(app.getString(R.string.save)).performClick()

        // Saving completes asynchronously, so the test polls for the new row before asserting on
        // it.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Dentist").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Dentist").assertIsDisplayed()
        // The empty-day placeholder must be gone once the day has an event.
        compose.onNode(hasText(app.getString(R.string.no_data))).assertDoesNotExist()
    }

    @Test
    fun monthHeaderStartsOnTheLocalesFirstDayOfWeek() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SupabaseConfig.initRepositories(DatabaseFactory.getDatabase(DatabaseDriverFactory(app)))
        val default = Locale.getDefault()
        Locale.setDefault(Locale.FRANCE)   // weeks start on Monday, as the grid does
        try {
            val viewModel = CalendarViewModel(app)
            viewModel.setViewType(ViewType.MONTH)
            compose.setContent { CalendarScreen(viewModel) }
            // Each distinct letter is queried once, since T and S each match two header cells. All
            // matches are then sorted by their left edge and joined, so the string reads the
            // header in screen order.
            val header = listOf("S", "M", "T", "W", "F").flatMap { letter ->
                compose.onAllNodesWithText(letter).fetchSemanticsNodes().map { it.boundsInRoot.left to letter }
            }.sortedBy { it.first }.joinToString("") { it.second }
            assertEquals("MTWTFSS", header)
        } finally {
            // The default locale is restored even when the assertion fails, so later tests keep
            // their own week start.
            Locale.setDefault(default)
        }
    }

    @Test
    fun recurringOccurrencesKeepTheirDayAndLength() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SupabaseConfig.initRepositories(DatabaseFactory.getDatabase(DatabaseDriverFactory(app)))
        // Clearing the Calendar first zeroes minutes, seconds and milliseconds, so built times
        // compare exactly with the expanded occurrences.
        fun at(month: Int, day: Int, hour: Int, year: Int = 2026) = Calendar.getInstance().apply { clear(); set(year, month, day, hour, 0) }.timeInMillis
        val rent = Event("rent", "Rent", startDatetime = at(Calendar.JANUARY, 31, 10), endDatetime = at(Calendar.JANUARY, 31, 11), recurrenceRule = RecurrenceRule.MONTHLY)
        val walk = Event("walk", "Walk", startDatetime = at(Calendar.JANUARY, 1, 7, year = 2020), recurrenceRule = RecurrenceRule.DAILY)
        val viewModel = CalendarViewModel(app)
        viewModel.setViewType(ViewType.MONTH)
        // Navigates to March before adding events, so the expansion covers March.
        viewModel.navigateToDate(at(Calendar.MARCH, 15, 12))
        viewModel.addEvent(rent)
        viewModel.addEvent(walk)
        compose.setContent { CalendarScreen(viewModel) }
        // Waits until loading has finished and both saved events are in the state, since
        // expandedEvents is read straight after.
        compose.waitUntil(20_000) { viewModel.uiState.value.let { s -> !s.isLoading && s.events.map { it.id }.containsAll(listOf("rent", "walk")) } }

        val expanded = viewModel.uiState.value.expandedEvents
        // The 31st comes back after February's 28th, and each occurrence lasts its hour
        assertEquals(listOf(at(Calendar.MARCH, 31, 10) to at(Calendar.MARCH, 31, 11)),
            expanded.filter { it.id == "rent" }.map { it.startDatetime to it.endDatetime })
        // A daily event begun years ago still shows on each day of the view
        assertEquals(at(Calendar.MARCH, 15, 7), expanded.single { it.id == "walk" && it.startDatetime in at(Calendar.MARCH, 15, 0)..at(Calendar.MARCH, 16, 0) }.startDatetime)
    }
}
