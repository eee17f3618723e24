/*
 * Keeps the report range and the selected day as saveable ISO date strings, and derives a summary
 * for the range and a timeline for the day on a background dispatcher. Both results go to
 * ReportsContent with callbacks that rewrite those strings. A result is passed on only while it
 * matches the current range or day, so an older result stays hidden while a new one is computed.
 * Export builds the output, writes it off the main thread, shares it on success and reports the
 * outcome in a snackbar.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.drabera.acetimetracker.R
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.report.DailyTimeline
import com.drabera.acetimetracker.report.ReportRange
import com.drabera.acetimetracker.report.ReportSummary
import com.drabera.acetimetracker.ui.components.AceDatePickerDialog
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReportsScreen(
    entries: List<TimesheetEntry>,
    categories: List<Category>,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    onStartSession: () -> Unit = {},
) {
    val today = LocalDate.now()
    val initial = ReportRange.week(today)
    // Strings let rememberSaveable keep the dates across recreation. They start from the week
    // range for today.
    var from by rememberSaveable { mutableStateOf(initial.start.toString()) }
    var until by rememberSaveable { mutableStateOf(initial.endInclusive.toString()) }
    var dayText by rememberSaveable { mutableStateOf(today.toString()) }
    var showRange by rememberSaveable { mutableStateOf(false) }
    var showDay by rememberSaveable { mutableStateOf(false) }
    // When parse returns null, the screen falls back to the initial week range.
    val range = ReportRange.parse(from, until) ?: initial
    // The day is clamped into the range, so stepping past either edge stays on that edge. For
    // example, with a range of the 4th to the 10th, a dayText of the 12th shows the 10th.
    val day = LocalDate.parse(dayText).coerceIn(range.start, range.endInclusive)

    // Switches the report to the given range and keeps the selected day inside it.
    fun selectRange(selected: ReportRange) {
        from = selected.start.toString()
        until = selected.endInclusive.toString()
        // The selected day moves to today if today lies in the new range, otherwise to the nearest
        // end of it.
        dayText = today.coerceIn(selected.start, selected.endInclusive).toString()
    }

    // Changing entries, categories or range restarts this producer and cancels any summarize call
    // still running.
    val summary by produceState<ReportSummary?>(initialValue = null, entries, categories, range) {
        // Clearing first means an old summary is not shown while the new one computes.
        value = null
        value = withContext(Dispatchers.Default) { summarize(entries = entries, categories = categories, range = range) }
    }
    // This producer is keyed on the clamped day, so a range change that moves the day also
    // recomputes the timeline.
    val timeline by produceState<DailyTimeline?>(initialValue = null, entries, day) {
        value = null
        value = withContext(Dispatchers.Default) { timelineFor(entries, day) }
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var isExporting by remember { mutableStateOf(false) }

    ReportsContent(
        summary = summary?.takeIf { it.range == range },
        timeline = timeline?.takeIf { it.day == day },
        range = range,
        day = day,
        isExporting = isExporting,
        snackbarHostState = snackbarHostState,
        onBackClick = onBackClick,
        onWeekSelect = { selectRange(ReportRange.week(today)) },
        onMonthSelect = { selectRange(ReportRange.month(today)) },
        onCustomSelect = { showRange = true },
        onPreviousDay = { dayText = day.minusDays(1).toString() },
        onNextDay = { dayText = day.plusDays(1).toString() },
        onPickDay = { showDay = true },
        onExport = { format ->
            val currentSummary = summary
            if (currentSummary != null && currentSummary.range == range) {
                // Export runs only when the summary belongs to the current range. Otherwise the
                // click does nothing.
                isExporting = true
                scope.launch {
                    try {
                        val result = withContext(Dispatchers.Main) {
                            val output = buildReportExport(context, currentSummary, format)
                            // runCatching turns an exception thrown by export into a failed
                            // Result, which drives the failure snackbar instead of leaving the
                            // coroutine.
                            withContext(Dispatchers.Default) { runCatching { export(context, output) } }
                        }
                        result.onSuccess { shareExport(context, it, format) }
                        snackbarHostState.showSnackbar(
                            context.getString(if (result.isSuccess) R.string.report_exported else R.string.report_export_failed)
                        )
                    } finally {
                        // The finally block clears the flag even if the snackbar call is cancelled
                        // or throws.
                        isExporting = false
                    }
                }
            }
        },
        modifier = modifier,
        onStartSession = onStartSession,
    )
    // A confirmed custom range is applied through selectRange, then the dialog closes.
    if (showRange) CustomReportRangeDialog(range, { showRange = false }) { selected ->
        selectRange(selected); showRange = false
    }
    // Picking a day collapses the range to that single date, so the summary and the timeline both
    // cover just it.
    if (showDay) AceDatePickerDialog(
        currentValue = day.toString(),
        onDismiss = { showDay = false },
        onDateSelected = { picked ->
            val parsed = LocalDate.parse(picked)
            from = parsed.toString(); until = parsed.toString(); dayText = parsed.toString(); showDay = false
        },
    )
}
