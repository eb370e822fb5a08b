/*
 * Draws the calendar screen from one CalendarViewModel: it reads the view model's uiState and
 * renders a top bar, a previous/next row, the body for the current ViewType and, when requested,
 * the event dialog. Every user action goes back to the view model as a method call, such as
 * navigateToDate, setViewType, previousPeriod, nextPeriod, showEventDialog, addEvent, updateEvent
 * or deleteEvent. The resulting state comes back through uiState, and the screen recomposes from
 * it. The view type, the current date and the dialog state all live in the view model; only the
 * open or closed state of the overflow menu is held locally.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.ViewDay
import androidx.compose.material.icons.filled.ViewWeek
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.CalendarViewModel
import com.brinorel.lifecompanion.android.viewmodel.ViewType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Material 3's TopAppBar and its scroll behavior are marked experimental, so the opt-in is needed
 * for this composable to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(viewModel: CalendarViewModel = viewModel()) {
    // collectAsState turns the view model's stream into Compose state, so each new value
    // recomposes the screen. Every branch below reads the same snapshot for that pass.
    val uiState by viewModel.uiState.collectAsState()
    // Pinned behavior keeps the app bar fixed in place instead of letting it collapse; it is
    // handed to the TopAppBar below.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val locale = Locale.getDefault()
                    val dateFormat = when (uiState.viewType) {
                        // The year view titles itself with the four-digit year only. currentDate
                        // is epoch milliseconds, and SimpleDateFormat renders it in the device's
                        // default time zone.
                        ViewType.YEAR -> SimpleDateFormat("yyyy", locale)
                        else -> {
                            // Any Chinese locale, whatever its region, gets a numeric year-month
                            // pattern with Chinese unit characters; all other languages get the
                            // full month name followed by the year.
                            if (locale.language == "zh") {
                                SimpleDateFormat("yyyy年M月", locale)
                            } else {
                                SimpleDateFormat("MMMM yyyy", locale)
                            }
                        }
                    }
                    val dateString = dateFormat.format(Date(uiState.currentDate))
                    Text(
                        text = dateString,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                },
                actions = {
                    IconButton(onClick = { viewModel.navigateToDate(System.currentTimeMillis()) }) {
                        // Jumps to the current instant but leaves the view type unchanged. Unlike
                        // the overflow button, this description is a literal English string, not a
                        // string resource.
                        Icon(Icons.Default.Today, contentDescription = "Today")
                    }
                    
                    var expanded by remember { mutableStateOf(false) }
                    Box(contentAlignment = Alignment.TopStart) {
                        // expanded is remembered in this composition rather than stored in the
                        // view model, so the menu's open state does not survive leaving the
                        // screen.
                        IconButton(onClick = { expanded = true }) {
                            // The Box wrapping this button and the menu makes the DropdownMenu
                            // anchor itself to the button's position.
                            Icon(Icons.Default.MoreVert, contentDescription = stringResource(id = R.string.view_options))
                        }
                        // Picking an item both switches the view type and closes the menu; a tap
                        // outside only closes it through onDismissRequest.
                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false }
                        ) {
                            // The menu lists the ViewType entries in their declaration order, so
                            // reordering the enum reorders the menu.
                            ViewType.entries.forEach { viewType ->
                                DropdownMenuItem(
                                    text = { 
                                        Text(
                                            when(viewType) {
                                                // This when has no else branch, so adding a ViewType
                                                // fails to compile until a label is given here, an
                                                // icon below and a body view in the content switch.
                                                ViewType.YEAR -> stringResource(id = R.string.view_year)
                                                ViewType.DAY -> stringResource(id = R.string.view_day)
                                                ViewType.WEEK -> stringResource(id = R.string.view_week)
                                                ViewType.MONTH -> stringResource(id = R.string.view_month)
                                                ViewType.LIST -> stringResource(id = R.string.view_list)
                                                ViewType.PLANNER -> stringResource(id = R.string.view_planner)
                                            }
                                        ) 
                                    },
                                    onClick = {
                                        viewModel.setViewType(viewType)
                                        expanded = false
                                    },
                                    leadingIcon = {
                                        Icon(
                                            imageVector = when(viewType) {
                                                // The icons are decorative, so contentDescription is
                                                // null; the item's text already names the view.
                                                ViewType.YEAR -> Icons.Default.CalendarToday
                                                ViewType.DAY -> Icons.Default.ViewDay
                                                ViewType.WEEK -> Icons.Default.ViewWeek
                                                ViewType.MONTH -> Icons.Default.CalendarMonth
                                                ViewType.LIST -> Icons.Default.List
                                                ViewType.PLANNER -> Icons.Default.EventNote
                                            },
                                            contentDescription = null
                                        )
                                    }
                                )
                            }
                        }
                    }
                },
                scrollBehavior = scrollBehavior
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { viewModel.showEventDialog(System.currentTimeMillis()) },
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            ) {
                // Opens the dialog dated now with no event passed, which leaves editingEvent null,
                // so saving adds a new event.
                Icon(Icons.Default.Add, contentDescription = "Add Event")
            }
        },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Compact Navigation Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // How far one step moves the date is left to previousPeriod and nextPeriod in the
                // view model; this row only forwards the taps.
                FilledIconButton(
                    onClick = { viewModel.previousPeriod() },
                    modifier = Modifier.size(40.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    Icon(Icons.Default.ChevronLeft, contentDescription = "Previous")
                }
                // The 8 dp gap keeps the two 40 dp buttons from touching, since the row packs them
                // against its end edge.
                Spacer(Modifier.width(8.dp))
                FilledIconButton(
                    onClick = { viewModel.nextPeriod() },
                    modifier = Modifier.size(40.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    // The pair of buttons sits at the right edge because the Row uses
                    // Arrangement.End.
                    Icon(Icons.Default.ChevronRight, contentDescription = "Next")
                }
            }

            // Main Content
            Surface(
                modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.background
            ) {
                // The animation is keyed on viewType alone, so switching views cross-fades while a
                // date change within the same view just recomposes without a transition.
                AnimatedContent(
                    targetState = uiState.viewType,
                    transitionSpec = {
                        fadeIn() togetherWith fadeOut()
                    },
                    label = "ViewTransition"
                ) { targetViewType ->
                    when (targetViewType) {
                        // The date is set before the view type, so the month view opens on the
                        // month that was tapped. The two calls are separate state changes.
                        ViewType.YEAR -> YearView(
                            date = uiState.currentDate,
                            events = uiState.expandedEvents,
                            onMonthClick = { millis ->
                                viewModel.navigateToDate(millis)
                                viewModel.setViewType(ViewType.MONTH)
                            }
                        )
                        // Tapping an event passes both its start time and the event itself, which
                        // puts the dialog into edit mode; every view's onEventClick below follows
                        // the same pattern.
                        ViewType.DAY -> DayView(
                            date = uiState.currentDate,
                            events = uiState.expandedEvents,
                            onEventClick = { event ->
                                viewModel.showEventDialog(event.startDatetime, event)
                            }
                        )
                        // A tap on a date passes only the millis, so the dialog opens in add mode
                        // for that moment.
                        ViewType.WEEK -> WeekView(
                            date = uiState.currentDate,
                            events = uiState.expandedEvents,
                            onDateClick = { millis ->
                                viewModel.showEventDialog(millis)
                            },
                            onEventClick = { event ->
                                viewModel.showEventDialog(event.startDatetime, event)
                            }
                        )
                        // Only the month view receives uiState.holidays; the other views get
                        // events alone.
                        ViewType.MONTH -> MonthView(
                            currentDate = uiState.currentDate,
                            events = uiState.expandedEvents,
                            holidays = uiState.holidays,
                            onDateClick = { dateMillis ->
                                viewModel.showEventDialog(dateMillis)
                            },
                            onEventClick = { event ->
                                viewModel.showEventDialog(event.startDatetime, event)
                            }
                        )
                        // The list view takes no date, so it shows whatever expandedEvents holds
                        // rather than a slice chosen here.
                        ViewType.LIST -> ListView(
                            events = uiState.expandedEvents,
                            onEventClick = { event ->
                                viewModel.showEventDialog(event.startDatetime, event)
                            }
                        )
                        // Like the list view, the planner gets the full expandedEvents list and no
                        // date.
                        ViewType.PLANNER -> PlannerView(
                            events = uiState.expandedEvents,
                            onEventClick = { event ->
                                viewModel.showEventDialog(event.startDatetime, event)
                            }
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold, so it overlays the whole screen while the flag is
    // set. Closing it always goes through hideEventDialog so the view model's flag stays in step.
    if (uiState.showEventDialog) {
        // Save and delete each close the dialog after calling the view model, but toggling
        // completion leaves it open so the change can be seen in place.
        EventDialog(
            initialDate = uiState.selectedDate,
            initialEvent = uiState.editingEvent,
            onDismiss = { viewModel.hideEventDialog() },
            onSave = { event ->
                if (uiState.editingEvent != null) {
                    // Whether this is an edit or a new event depends only on editingEvent in the
                    // uiState captured when this composition ran, which is the state that opened
                    // the dialog.
                    viewModel.updateEvent(event)
                } else {
                    // A null editingEvent means the dialog was opened from the button or a date
                    // tap, so the result is stored as a new event.
                    viewModel.addEvent(event)
                }
                viewModel.hideEventDialog()
            },
            onDelete = { eventId ->
                viewModel.deleteEvent(eventId)
                viewModel.hideEventDialog()
            },
            onToggleComplete = { eventId -> viewModel.toggleComplete(eventId) }
        )
    }
}
