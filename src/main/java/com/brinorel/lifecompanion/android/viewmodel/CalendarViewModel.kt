package com.brinorel.lifecompanion.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brinorel.lifecompanion.data.models.Event
import com.brinorel.lifecompanion.data.models.RecurrenceRule
import com.brinorel.lifecompanion.data.repository.SyncManager
import com.brinorel.lifecompanion.data.repository.currentTimeMillis
import com.brinorel.lifecompanion.utils.SupabaseConfig
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * ViewModel for the calendar screen
 */
class CalendarViewModel(application: Application) : AndroidViewModel(application) {

    private var repository = SupabaseConfig.calendarRepository
    private var holidayRepository = SupabaseConfig.holidayRepository

    private val _uiState = MutableStateFlow(CalendarUiState())
    val uiState: StateFlow<CalendarUiState> = _uiState
    private var loadJob: Job? = null

    init {
        // The view type is applied before loading because it sets the date range loadEvents uses.
        applySettingsFromProfile()
        loadEvents()
        viewModelScope.launch {
            SupabaseConfig.authFlow.collect { isAuthenticated ->
                if (SyncManager.isTransitioning.value) return@collect
                if (isAuthenticated) {
                    applySettingsFromProfile()
                    loadEvents()
                }
            }
        }
        observeSyncStatus()
        observeSettingsChanges()
    }

    fun applySettingsFromProfile() {
        val defaultView = SupabaseConfig.calendarDefaultView
        // The match ignores case. Any unrecognised value, including empty, falls back to MONTH.
        val viewType = when (defaultView.lowercase()) {
            "day" -> ViewType.DAY
            "week" -> ViewType.WEEK
            "planner" -> ViewType.PLANNER
            "list" -> ViewType.LIST
            "year" -> ViewType.YEAR
            else -> ViewType.MONTH
        }
        _uiState.value = _uiState.value.copy(viewType = viewType)
    }

    private fun observeSyncStatus() {
        viewModelScope.launch {
            SyncManager.isSyncing.collect { isSyncing ->
                if (SyncManager.isTransitioning.value) return@collect
                if (!isSyncing) {
                    loadEvents()
                }
            }
        }
    }

    private fun observeSettingsChanges() {
        viewModelScope.launch {
            SupabaseConfig.syncSettingsChanged.collectLatest {
                if (SyncManager.isTransitioning.value) return@collectLatest
                // Refresh repository references after a sync settings change
                repository = SupabaseConfig.calendarRepository
                holidayRepository = SupabaseConfig.holidayRepository
                applySettingsFromProfile()
                loadEvents()
            }
        }
    }

    /**
     * Load events for the current view range with recurrence expansion
     */
    fun loadEvents() {
        // During a transition no load is started. A new load cancels the one still running, so an
        // older range's result never lands over the newer one.
        if (SyncManager.isTransitioning.value) return
        
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                // Fetch events from repository (raw from DB)
                val rawEvents = repository.getAll()

                // Inject expansion logic to generate all spanning day instances for recurring AND multi-day events
                val viewStart = getViewStartDate()
                val viewEnd = getViewEndDate()
                val expandedEvents = expandEventsForView(rawEvents, viewStart, viewEnd)

                // Get the current year for holiday loading
                val calendar = Calendar.getInstance()
                // Holidays are loaded only for the year of currentDate, even when the view range
                // reaches into another year.
                calendar.timeInMillis = _uiState.value.currentDate
                val year = calendar.get(Calendar.YEAR)

                // Fetch holidays for every configured country code
                val allHolidays = SupabaseConfig.holidayCountryCodes.flatMap { countryCode ->
                    holidayRepository.getHolidays(countryCode, year)
                }

                _uiState.value = _uiState.value.copy(
                    events = rawEvents,           // All raw events
                    expandedEvents = expandedEvents, // Spanning, individual instances for calendar cell presentation
                    isLoading = false,
                    holidays = allHolidays
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A failed event or holiday fetch keeps the previous events and holidays and only
                // clears the loading flag.
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * Add a new event
     */
    fun addEvent(event: Event) {
        viewModelScope.launch {
            repository.save(event)
            loadEvents()
        }
    }

    /**
     * Update an existing event
     */
    fun updateEvent(event: Event) {
        viewModelScope.launch {
            repository.save(event)
            loadEvents()
        }
    }

    /**
     * Delete an event
     */
    fun deleteEvent(eventId: String) {
        viewModelScope.launch {
            repository.delete(eventId)
            loadEvents()
        }
    }

    /**
     * Toggle event completion
     */
    fun toggleComplete(eventId: String) {
        viewModelScope.launch {
            // Looks up raw events, not expanded slices. Slices share the source id, so either id
            // works. An unknown id does nothing.
            val event = _uiState.value.events.find { it.id == eventId }
            event?.let {
                val updatedEvent = it.copy(
                    isCompleted = !it.isCompleted,
                    updatedAt = currentTimeMillis()
                )
                repository.save(updatedEvent)
                loadEvents()
            }
        }
    }

    /**
     * Change view type
     */
    fun setViewType(viewType: ViewType) {
        _uiState.value = _uiState.value.copy(viewType = viewType)
        // The view range depends on the view type, so events are reloaded.
        loadEvents()
    }

    /**
     * Navigate to a specific date
     */
    fun navigateToDate(date: Long) {
        _uiState.value = _uiState.value.copy(currentDate = date)
        loadEvents()
    }

    /**
     * Go to previous period
     */
    fun previousPeriod() {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = _uiState.value.currentDate

        when (_uiState.value.viewType) {
            ViewType.DAY -> calendar.add(Calendar.DAY_OF_MONTH, -1)
            ViewType.WEEK -> calendar.add(Calendar.WEEK_OF_YEAR, -1)
            ViewType.MONTH -> calendar.add(Calendar.MONTH, -1)
            // LIST and PLANNER step one month at a time even though their range covers three
            // months.
            ViewType.LIST -> calendar.add(Calendar.MONTH, -1)
            ViewType.PLANNER -> calendar.add(Calendar.MONTH, -1)
            ViewType.YEAR -> calendar.add(Calendar.YEAR, -1)
        }

        navigateToDate(calendar.timeInMillis)
    }

    /**
     * Go to next period
     */
    fun nextPeriod() {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = _uiState.value.currentDate

        when (_uiState.value.viewType) {
            ViewType.DAY -> calendar.add(Calendar.DAY_OF_MONTH, 1)
            ViewType.WEEK -> calendar.add(Calendar.WEEK_OF_YEAR, 1)
            ViewType.MONTH -> calendar.add(Calendar.MONTH, 1)
            ViewType.LIST -> calendar.add(Calendar.MONTH, 1)
            ViewType.PLANNER -> calendar.add(Calendar.MONTH, 1)
            ViewType.YEAR -> calendar.add(Calendar.YEAR, 1)
        }

        navigateToDate(calendar.timeInMillis)
    }

    /**
     * Show event dialog
     */
    fun showEventDialog(date: Long, event: Event? = null) {
        _uiState.value = _uiState.value.copy(
            showEventDialog = true,
            selectedDate = date,
            // A tapped slice of a recurring or multi-day event carries its day's start; edit the stored event.
            editingEvent = event?.let { e -> _uiState.value.events.find { it.id == e.id } ?: e }
        )
    }

    /**
     * Hide event dialog
     */
    fun hideEventDialog() {
        _uiState.value = _uiState.value.copy(showEventDialog = false, editingEvent = null)
    }

    /**
     * Expands recurring and multi-day events into specific instances for cell-mapping in the View Range
     */
    private fun expandEventsForView(events: List<Event>, viewStart: Long, viewEnd: Long): List<Event> {
        val expanded = mutableListOf<Event>()

        for (event in events) {
            if (event.recurrenceRule == null) {
                // Single or Simple Multi-Day Event
                val start = event.startDatetime
                val end = event.endDatetime ?: event.startDatetime
                
                // If it starts or ends within range (or spans it), we must break it into instances per day
                addSpanningOccurrences(event, start, end, viewStart, viewEnd, expanded)
                continue
            }

            // Generate recurring occurrences
            expandRecurringEvent(event, viewStart, viewEnd, expanded)
        }

        // Slices from all events are merged into one list ordered by start time.
        return expanded.sortedBy { it.startDatetime }
    }

    private fun expandRecurringEvent(
        event: Event,
        viewStart: Long,
        viewEnd: Long,
        outList: MutableList<Event>
    ) {
        // An event without an end is treated as lasting zero ms, so each occurrence covers a
        // single day.
        val durationMs = event.endDatetime?.let { it - event.startDatetime } ?: 0L
        val currentOccurrenceStart = Calendar.getInstance().apply { timeInMillis = event.startDatetime }

        val effectiveRecurrenceEnd = event.recurrenceEndDate ?: viewEnd
        // Occurrences stop at whichever is earlier, the recurrence end date or the view end.
        val bounds = if (effectiveRecurrenceEnd < viewEnd) effectiveRecurrenceEnd else viewEnd

        var limitCounter = 0
        var step = 0
        // At most 1000 occurrences within the view are added; occurrences before the view do not count.
        while (currentOccurrenceStart.timeInMillis <= bounds && limitCounter < 1000) {
            step++
            val occurrenceStartTimestamp = currentOccurrenceStart.timeInMillis
            val occurrenceEndTimestamp = occurrenceStartTimestamp + durationMs

            // Include occurrences partially overlapping or fully within view
            if (occurrenceEndTimestamp >= viewStart && occurrenceStartTimestamp <= viewEnd) {
                limitCounter++
                addSpanningOccurrences(event, occurrenceStartTimestamp, occurrenceEndTimestamp, viewStart, viewEnd, outList)
            }

            // Increment to next occurrence; months and years count from the first start, so a 31st or a
            // Feb 29 clamped in a shorter month comes back in the next one that has it
            when (event.recurrenceRule) {
                RecurrenceRule.DAILY -> currentOccurrenceStart.add(Calendar.DAY_OF_MONTH, 1)
                RecurrenceRule.WEEKLY -> currentOccurrenceStart.add(Calendar.WEEK_OF_YEAR, 1)
                RecurrenceRule.MONTHLY -> currentOccurrenceStart.apply { timeInMillis = event.startDatetime }.add(Calendar.MONTH, step)
                RecurrenceRule.YEARLY -> currentOccurrenceStart.apply { timeInMillis = event.startDatetime }.add(Calendar.YEAR, step)
                // The when must cover the nullable rule. A null rule means no occurrences beyond
                // those already added.
                null -> return
            }

            if (occurrenceStartTimestamp > viewEnd) break
        }
    }

    /**
     * Slices an occurrence (or single multi-day event) into individual chunks for each overlapping calendar day
     */
    private fun addSpanningOccurrences(
        event: Event,
        start: Long,
        end: Long,
        viewStart: Long,
        viewEnd: Long,
        outList: MutableList<Event>
    ) {
        // Cuts one occurrence into one copy per local calendar day. The first copy keeps the real
        // start time and later copies start at local midnight. Every copy keeps the event's id and
        // ends at the occurrence's end (an event without an end keeps none). Example: Mon 22:00 to
        // Wed 02:00 gives three copies, starting Mon 22:00, Tue 00:00 and Wed 00:00.
        val startCal = Calendar.getInstance().apply { timeInMillis = start }
        val walker = Calendar.getInstance().apply {
            timeInMillis = start
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val span = Calendar.getInstance().apply {
            timeInMillis = end
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Ensure we only slice days within reasonable buffer of view boundaries
        do {
            val dateStamp = walker.timeInMillis
            // Slices are kept only within one day of either side of the view range, so an event
            // that runs for months still adds just the days near the view.
            if (dateStamp >= viewStart - 24 * 60 * 60 * 1000L && dateStamp <= viewEnd + 24 * 60 * 60 * 1000L) {
                outList.add(
                    event.copy(
                        // Days after the start day begin at midnight to stretch the visual bar
                        startDatetime = if (walker.get(Calendar.DAY_OF_YEAR) == startCal.get(Calendar.DAY_OF_YEAR) && walker.get(Calendar.YEAR) == startCal.get(Calendar.YEAR)) {
                            start
                        } else dateStamp,
                        endDatetime = event.endDatetime?.let { end }
                    )
                )
            }
            walker.add(Calendar.DAY_OF_MONTH, 1)
        } while (walker.timeInMillis <= span.timeInMillis)
    }

    /**
     * Get the start date for current view
     */
    private fun getViewStartDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = _uiState.value.currentDate
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return when (_uiState.value.viewType) {
            ViewType.DAY -> calendar.timeInMillis
            ViewType.WEEK -> {
                calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
                calendar.timeInMillis
            }
            ViewType.MONTH, ViewType.LIST, ViewType.PLANNER -> {
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
                val diff = dayOfWeek - calendar.firstDayOfWeek
                // Steps back to the first grid column. If the month starts on a Wednesday (4) and
                // weeks start on Sunday (1), diff is 3, so it goes back 3 days. If weeks start on
                // Monday (2) and the month starts on a Sunday (1), (-1 + 7) % 7 = 6 days back.
                calendar.add(Calendar.DAY_OF_MONTH, -((diff + 7) % 7))
                calendar.timeInMillis
            }
            ViewType.YEAR -> {
                calendar.set(Calendar.DAY_OF_YEAR, 1)
                calendar.timeInMillis
            }
        }
    }

    /**
     * Get the end date for current view
     */
    private fun getViewEndDate(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = _uiState.value.currentDate
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return when (_uiState.value.viewType) {
            ViewType.DAY -> calendar.apply { add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis - 1
            ViewType.WEEK -> {
                calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
                calendar.add(Calendar.WEEK_OF_YEAR, 1)
                calendar.timeInMillis - 1
            }
            ViewType.MONTH -> {
                val start = getViewStartDate()
                val startCal = Calendar.getInstance()
                startCal.timeInMillis = start
                // The month grid is 42 days from its start, and subtracting 1 ms keeps the last
                // cell's day. Example: a grid starting 00:00 Mar 29 ends at 23:59:59.999 on May 9.
                startCal.add(Calendar.DAY_OF_MONTH, 42) // 6 weeks * 7 days
                startCal.timeInMillis - 1
            }
            ViewType.LIST, ViewType.PLANNER -> {
                // Show 3 months
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.add(Calendar.MONTH, 3)
                calendar.timeInMillis - 1
            }
            ViewType.YEAR -> {
                calendar.set(Calendar.DAY_OF_YEAR, 1)
                calendar.add(Calendar.YEAR, 1)
                calendar.timeInMillis - 1
            }
        }
    }
}
