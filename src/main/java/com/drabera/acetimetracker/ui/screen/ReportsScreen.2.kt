/*
 * Shows time reports for a chosen date range and a timeline for one day, and lets the user export
 * the range's summary. ReportsScreen keeps the range bounds and the day as saveable ISO strings
 * and parses them, with fallbacks, into a ReportRange and a LocalDate on every recomposition. It
 * then collects the view model's report and timeline flows for those values. Each selection
 * callback rewrites the strings, which rebuilds the range and switches the flows to the new
 * values. ReportsContent is stateless and only lays the results out, and at most one of the range
 * or day dialogs is open at a time.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabera.acetimetracker.report.DailyTimeline
import com.drabera.acetimetracker.report.ReportFormat
import com.drabera.acetimetracker.report.ReportRange
import com.drabera.acetimetracker.report.ReportSummary
import com.drabera.acetimetracker.ui.components.AceTopBar
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
fun ReportsScreen(
    onBackClick: () -> Unit,
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    onStartSession: () -> Unit = {},
) {
    val today = rememberToday()
    // Keyed on today, so the default week is recomputed only when the date changes.
    val weekRange = remember(today) { rollingWeekRange(today) }

    // These keys reset the saved range and day to the new default week whenever weekRange changes,
    // so selections from an earlier day are dropped.
    var from by rememberSaveable(weekRange) { mutableStateOf(weekRange.start.toString()) }
    var until by rememberSaveable(weekRange) { mutableStateOf(weekRange.endInclusive.toString()) }
    var dayText by rememberSaveable(weekRange) {
        mutableStateOf(today.coerceIn(weekRange.start, weekRange.endInclusive).toString())
    }
    // The dialog flags use plain remember, so unlike the dates they are not restored from saved
    // state.
    var showRange by remember { mutableStateOf(false) }
    var showDay by remember { mutableStateOf(false) }
    // Blocks a second export while one is running and is passed down so the list can reflect it.
    var exporting by remember { mutableStateOf(false) }

    // Text that does not parse falls back to the default week bounds, so the report keeps a usable
    // range while the user is typing in the range dialog.
    val range = ReportRange(runCatching { LocalDate.parse(from) }.getOrDefault(weekRange.start), runCatching { LocalDate.parse(until) }.getOrDefault(weekRange.endInclusive))
    // An unparseable day falls back to the first day of the range.
    val day = runCatching { LocalDate.parse(dayText) }.getOrDefault(range.start)
    // A null value means no summary has been emitted yet for this range.
    val report = viewModel.reportFlow(range).collectAsStateWithLifecycle(initialValue = null)
    // The window covers one day: the day's epoch-day number and the next one, each multiplied by
    // EPOCH_SECONDS_PER_DAY. For epoch day 3 that is 3 times the constant up to 4 times it.
    val timeline = viewModel.dailyTimelineFlow(
        day.toEpochDay() * EPOCH_SECONDS_PER_DAY,
        (day.toEpochDay() + 1) * EPOCH_SECONDS_PER_DAY,
    ).collectAsStateWithLifecycle(initialValue = DailyTimeline())

    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    fun selectRange(selected: ReportRange) {
        from = selected.start.toString()
        until = selected.endInclusive.toString()
        // Keep the visible day inside the new range.
        dayText = today.coerceIn(selected.start, selected.endInclusive).toString()
    }

    fun exportFormatSelected(format: ReportFormat) {
        // A file is never written from data that does not match the selected range.
        val summary = report.value?.takeIf { it.range == range } ?: return
        // Re-entry guard: a second tap while exporting is ignored until exportSummary clears the
        // flag through the callback passed below.
        if (exporting) return
        exporting = true
        // The trailing lambda lets exportSummary set exporting back from inside the coroutine.
        scope.launch { exportSummary(context, summary, format, snackbar) { exporting = it } }
    }

    // Used both by the picker and by the previous and next day buttons. Stepping past either end
    // of the range collapses the range to that one day. For example, if the range ends on the
    // shown day, Next selects the following day, and the range becomes just that day.
    fun daySelected(text: String) {
        val selected = LocalDate.parse(text)
        dayText = selected.toString()
        // A day outside the range replaces the range with that single day.
        if (selected < range.start || selected > range.endInclusive) selectRange(ReportRange(selected, selected))
        showDay = false
    }

    ReportsContent(
        report = report.value,
        timeline = timeline.value,
        range = range,
        day = day,
        exporting = exporting,
        snackbar = snackbar,
        onBackClick = onBackClick,
        onWeek = { selectRange(rollingWeekRange(today)) },
        onMonth = { selectRange(rollingMonthRange(today)) },
        onCustom = { showRange = true; showDay = false },
        onPreviousDay = { daySelected(day.minusDays(1).toString()) },
        onNextDay = { daySelected(day.plusDays(1).toString()) },
        onPickDay = { showDay = true; showRange = false },
        onExport = ::exportFormatSelected,
        modifier = modifier,
        onStartSession = onStartSession,
    )

    if (showRange) AlertDialog(
        onDismissRequest = { showRange = false },
        confirmButton = {
            TextButton(
                {
                    // A parse error and a rejected ReportRange both end here and show the same
                    // message, and the dialog stays open. On success the range is applied, and the
                    // day is moved inside it.
                    runCatching { ReportRange(LocalDate.parse(from), LocalDate.parse(until)) }
                        .fold(
                            onSuccess = { selectRange(it); showRange = false },
                            onFailure = {
                                scope.launch { snackbar.showSnackbar("Use an earlier start date") }
                            },
                        )
                }
            ) { Text("Done") }
        },
        dismissButton = { TextButton({ showRange = false }) { Text("Cancel") } },
        title = { Text("Choose a range") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(from, { from = it.filter(Char::isDigit).take(10) }, label = { Text("Start date") }, singleLine = true)
                OutlinedTextField(until, { until = it.filter(Char::isDigit).take(10) }, label = { Text("End date") }, singleLine = true)
            }
        },
    )
    // The picker receives the raw saved text, not the parsed fallback day.
    if (showDay) AppDatePickerDialog(
        initialDate = dayText,
        onDismiss = { showDay = false },
        onConfirm = { daySelected(it) },
    )
}

/**
 * Holds no state of its own; every change goes back to ReportsScreen through the callbacks.
 */
@Composable
private fun ReportsContent(
    report: ReportSummary?,
    timeline: DailyTimeline,
    range: ReportRange,
    day: LocalDate,
    exporting: Boolean,
    snackbar: SnackbarHostState,
    onBackClick: () -> Unit,
    onWeek: () -> Unit,
    onMonth: () -> Unit,
    onCustom: () -> Unit,
    onPreviousDay: () -> Unit,
    onNextDay: () -> Unit,
    onPickDay: () -> Unit,
    onExport: (ReportFormat) -> Unit,
    modifier: Modifier = Modifier,
    onStartSession: () -> Unit = {},
) {
    Scaffold(
        modifier = modifier,
        topBar = { AceTopBar(title = "Reports", subtitle = "See where your time goes", onBackClick = onBackClick) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The list scope is passed explicitly so reportsListContent can add its items to this
            // LazyColumn.
            reportsListContent(
                report = report,
                timeline = timeline,
                range = range,
                onWeek = onWeek,
                onMonth = onMonth,
                onCustom = onCustom,
                onStartSession = onStartSession,
                exporting = exporting,
                onExport = onExport,
                onPreviousDay = onPreviousDay,
                day = day,
                onPickDay = onPickDay,
                onNextDay = onNextDay,
                listScope = this,
            )
        }
    }
}
