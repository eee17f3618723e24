/*
 * Keeps the report range and the selected day as saveable ISO date strings, and derives a summary
 * for the range and a timeline for the day on a background dispatcher. Both results go to
 * ReportsContent with callbacks that rewrite those strings. A result is passed on only while it
 * matches the current range or day, so an older result stays hidden while a new one is computed.
 * Export builds the output, writes it off the main thread, shares it on success and reports the
 * outcome in a snackbar.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.drabera.acetimetracker.R
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.report.CategoryReport
import com.drabera.acetimetracker.report.DailyTimeline
import com.drabera.acetimetracker.report.ReportCalculator
import com.drabera.acetimetracker.report.ReportFiles
import com.drabera.acetimetracker.report.ReportFormat
import com.drabera.acetimetracker.report.ReportRange
import com.drabera.acetimetracker.report.ReportSummary
import com.drabera.acetimetracker.report.TimelineSession
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.components.AceDatePickerDialog
import com.drabera.acetimetracker.ui.components.AceTopBar
import com.drabera.acetimetracker.ui.theme.AceTimeTrackerTheme
import com.drabera.acetimetracker.util.TimeUtils
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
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
        value = withContext(Dispatchers.Default) { ReportCalculator.summarize(entries = entries, categories = categories, range = range) }
    }
    // This producer is keyed on the clamped day, so a range change that moves the day also
    // recomputes the timeline.
    val timeline by produceState<DailyTimeline?>(initialValue = null, entries, day) {
        value = null
        value = withContext(Dispatchers.Default) { ReportCalculator.timeline(entries, day) }
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var isExporting by remember { mutableStateOf(false) }

    ReportsContent(
        report = summary?.takeIf { it.range == range },
        timeline = timeline?.takeIf { it.day == day },
        range = range,
        day = day,
        exporting = isExporting,
        snackbar = snackbarHostState,
        onBackClick = onBackClick,
        onWeek = { selectRange(ReportRange.week(today)) },
        onMonth = { selectRange(ReportRange.month(today)) },
        onCustom = { showRange = true },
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
                            // runCatching turns an exception thrown by export into a failed
                            // Result, which drives the failure snackbar instead of leaving the
                            // coroutine.
                            withContext(Dispatchers.Default) { runCatching { ReportFiles.create(context, currentSummary, format) } }
                        }
                        result.onSuccess { ReportFiles.share(context, it, format) }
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
    if (showRange) CustomReportRangeDialog(range, { showRange = false }, onApply = { selected ->
        selectRange(selected); showRange = false
    })
    // Picking a day collapses the range to that single date, so the summary and the timeline both
    // cover just it.
    if (showDay) AceDatePickerDialog(
        initialDate = day.toString(),
        onDismiss = { showDay = false },
        onSelect = { picked ->
            val parsed = LocalDate.parse(picked)
            from = parsed.toString(); until = parsed.toString(); dayText = parsed.toString(); showDay = false
        },
    )
}

/*
 * Shows time reports for a chosen date range and a timeline for one day, and lets the user export
 * the range's summary. ReportsScreen keeps the range bounds and the day as saveable ISO strings
 * and parses them, with fallbacks, into a ReportRange and a LocalDate on every recomposition. It
 * then computes the report and the day's timeline for those values. Each selection
 * callback rewrites the strings, which rebuilds the range and recomputes both for the new
 * values. ReportsContent is stateless and only lays the results out, and at most one of the range
 * or day dialogs is open at a time.
 */
/**
 * Holds no state of its own; every change goes back to ReportsScreen through the callbacks.
 */
@Composable
private fun ReportsContent(
    report: ReportSummary?,
    timeline: DailyTimeline?,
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
        topBar = { AceTopBar(title = "Reports", subtitle = "See where your time goes", onBack = onBackClick) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The builder is an extension of the list scope, so reportsContent adds its items to this
            // LazyColumn.
            reportsContent(
                report = report,
                timeline = timeline,
                range = range,
                onWeek = onWeek,
                onMonth = onMonth,
                onCustom = onCustom,
                onStartSession = onStartSession,
                exporting = exporting,
                onExport = onExport,
                onPrevious = onPreviousDay,
                day = day,
                onPickDay = onPickDay,
                onNext = onNextDay,
            )
        }
    }
}

/*
 * Fills a lazy list with the reports screen: a range selector, a summary of the selected range
 * with export buttons and per-category totals, then a day header and that day's timeline of
 * sessions and idle gaps. The builder reads its data from the nullable report and timeline
 * arguments and shows a spinner for whichever one is still null. Every user action goes back out
 * through the callback parameters, and the builder changes no state of its own. The day header is
 * DayNavigator, whose arrows stay enabled only while the day can move inside the range.
 */
// Builds the reports list: range chips, summary, export actions, category totals and the daily timeline.
private fun LazyListScope.reportsContent(
    report: ReportSummary?,
    timeline: DailyTimeline?,
    range: ReportRange,
    day: LocalDate,
    exporting: Boolean,
    onWeek: () -> Unit,
    onMonth: () -> Unit,
    onCustom: () -> Unit,
    onExport: (ReportFormat) -> Unit,
    onPickDay: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onStartSession: () -> Unit,
) {
    // Week and Month chips are selected by comparing the current range with ranges rebuilt from
    // today's date on each composition. A week range built from an earlier date no longer matches,
    // so it falls to Custom day, which is selected whenever neither of the other two matches.
    item {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(selected = range == ReportRange.week(LocalDate.now()), onClick = onWeek, label = { Text("This week") })
            FilterChip(selected = range == ReportRange.month(LocalDate.now()), onClick = onMonth, label = { Text("Month") })
            FilterChip(selected = range != ReportRange.week(LocalDate.now()) && range != ReportRange.month(LocalDate.now()), onClick = onCustom, label = { Text("Custom day") })
        }
        // Both ends are inclusive, so a single-day range prints the same date twice.
        Text("${range.start}  →  ${range.endInclusive}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // A null report means the summary is not loaded yet; the timeline section further down is
    // still built on its own.
    if (report == null) item { CircularProgressIndicator(Modifier.padding(32.dp)) }
    else {
        if (report.sessions.isEmpty()) {
            item {
                AceCard(Modifier.fillMaxWidth()) {
                    Text("Your time tells a story", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(8.dp))
                    Text("No sessions in this period yet. Start tracking, or choose a different date range.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(24.dp))
                    Button(onStartSession, Modifier.fillMaxWidth()) { Text("Start a session") }
                    TextButton(onCustom, Modifier.fillMaxWidth()) { Text("Choose another day") }
                }
            }
            if (report.invalidEntryCount > 0) item { Text("${report.invalidEntryCount} invalid record(s) omitted.", color = MaterialTheme.colorScheme.error) }
            // This return leaves the whole builder, not just this branch, so an empty range never
            // gets the divider, day header, timeline or bottom spacer.
            return
        }
        item { ReportOverview(report, Modifier.fillMaxWidth()) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both export buttons stay disabled while exporting is true, so no second export
                // can start until the caller clears the flag. The progress bar below is shown over
                // the same period.
                Button(onClick = { onExport(ReportFormat.PDF) }, enabled = !exporting, modifier = Modifier.weight(1f)) { Text("Export PDF") }
                OutlinedButton(onClick = { onExport(ReportFormat.CSV) }, enabled = !exporting, modifier = Modifier.weight(1f)) { Text("Export CSV") }
            }
            if (exporting) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
        }
        item { Text("Category totals", style = MaterialTheme.typography.titleMedium) }
        item { Text("Tracked time per category in this range.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // One row per category, in the order the report lists them.
        items(report.categories) { CategoryGoalCard(it, Modifier.fillMaxWidth()) }
        if (report.sessions.isEmpty()) item { AceCard(Modifier.fillMaxWidth()) { Text("No sessions in the selected range.", color = MaterialTheme.colorScheme.onSurfaceVariant) } }
        if (report.invalidEntryCount > 0) item { Text("${report.invalidEntryCount} record(s) with invalid dates or durations omitted.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }

    item { HorizontalDivider(Modifier.padding(top = 8.dp)) }
    item { DayNavigator(day, range, onPrevious, onPickDay, onNext) }
    // A null timeline shows its own spinner, whether or not the report has loaded.
    if (timeline == null) item { CircularProgressIndicator(Modifier.padding(20.dp)) }
    else {
        // The overlap warning appears only when the timeline measured a positive overlap total.
        if (timeline.overlapMillis > 0) item {
            Text("${TimeUtils.formatDurationShort(timeline.overlapMillis)} of overlapping session spans", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        if (timeline.sessions.isEmpty()) item {
            Text("No visualizable sessions for this date.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Each session is preceded by its matching gap row, if any, so rows follow the order of
        // timeline.sessions. The match needs both entry id and start instant. For example, a
        // session of entry 7 starting at T takes the gap whose followingEntryId is 7 and
        // followingStart is T, while a later session of entry 7 has a different start and does
        // not. Only the first matching gap is used.
        timeline.sessions.forEachIndexed { index, timelineSession ->
            // The idle gap that directly precedes this session, if any.
            val gap = timeline.gaps.firstOrNull { gap ->
                gap.followingEntryId == timelineSession.session.entry.id && gap.followingStart == timelineSession.session.startInstant
            }
            // A gap row shows local start and end times, the short duration, and the zone id
            // carried by the gap.
            gap?.let { g ->
                item(key = "gap-$index") {
                    Text(
                        "${g.start.toLocalTime()} – ${g.end.toLocalTime()} · ${TimeUtils.formatDurationShort(g.millis)} gap · ${g.zoneId}",
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Keys combine the position index with separate gap- and session- prefixes, so a gap
            // and the session after it never share a key. The keys follow list position, not
            // session identity.
            item(key = "session-$index") { TimelineSessionCard(timelineSession, Modifier.fillMaxWidth()) }
        }
    }
    // Empty space after the last item, so the final cards can be scrolled up away from the bottom
    // edge.
    item { Spacer(Modifier.height(180.dp)) }
}

@Composable
private fun ReportDayHeader(
    day: LocalDate,
    range: ReportRange,
    onPickDay: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // Next is enabled only for a single-day range, where start equals endInclusive. With a week or
    // month range the arrow is disabled, while Previous stays enabled in every case.
    val canShift = range.start == range.endInclusive
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onPrevious) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous day") }
        // The date label calls onPickDay and prints the day argument in ISO form via
        // LocalDate.toString.
        TextButton(onClick = onPickDay, Modifier.weight(1f)) { Text(day.toString()) }
        IconButton(onClick = onNext, enabled = canShift) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next day") }
    }
}

/*
 * Draws parts of a time report with Compose: a row for stepping through days, a card comparing
 * tracked time with the previous period, and a card for each category's goal. Each composable
 * holds no state; it reads a ReportSummary, CategoryReport or day and range. Day changes go back
 * to the caller through the three callbacks. All durations are shown through
 * TimeUtils.formatDurationShort.
 */
// Previous/next buttons stay enabled only while a step keeps the day inside the report range.
@Composable private fun DayNavigator(day: LocalDate, range: ReportRange, onPreviousDay: () -> Unit, onPickDay: () -> Unit, onNextDay: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The checks are strict, so on range.start itself the previous button is already off; the
        // same holds for the next button on endInclusive.
        IconButton(onPreviousDay, enabled = day > range.start) { Text(stringResource(R.string.previous_day)) }
        // weight(1f) gives the day label all the width left between the two icon buttons. The
        // pattern has no explicit Locale, so day and month names follow the default format locale.
        TextButton(onPickDay, Modifier.weight(1f)) { Text(day.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy"))) }
        IconButton(onNextDay, enabled = day < range.endInclusive) { Text(stringResource(R.string.next_day)) }
    }
}

@Composable private fun ReportOverview(report: ReportSummary, modifier: Modifier = Modifier) {
    AceCard(modifier) {
        Text("TIME TRACKED", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(TimeUtils.formatDurationShort(report.totalMillis), style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        // Only a count of exactly 1 takes the singular, so an empty report reads "0 sessions".
        // range.days is compared with 1L because it is a Long.
        Text("${report.sessions.size} ${if (report.sessions.size == 1) "session" else "sessions"} · ${report.range.days} ${if (report.range.days == 1L) "day" else "days"}", style = MaterialTheme.typography.bodyMedium)
        val previous = report.range.previous()
        val delta = report.changePercent
        // A non-null delta is printed with a forced sign and one decimal, so 12.345 gives "+12.3%"
        // and -5 gives "-5.0%". A null delta falls through to one of the two fixed texts, chosen
        // by whether the current total is above zero.
        val deltaText = when {
            delta != null -> String.format(Locale.getDefault(), "%+.1f%% vs previous period", delta)
            report.totalMillis > 0 -> "No tracked time in the previous period"
            else -> "No tracked time in either period"
        }
        Text(deltaText, modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.labelLarge)
        // Shows the previous range's bounds next to its total, giving the percentage above its
        // base.
        Text(
            "${previous.start} – ${previous.endInclusive} · ${TimeUtils.formatDurationShort(report.previousMillis)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable private fun CategoryGoalCard(category: CategoryReport, modifier: Modifier = Modifier) {
    AceCard(modifier) {
        // ifBlank also catches names of only whitespace.
        Text(category.name.ifBlank { "Uncategorized" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // A goal of 7.5 hours reads "7.5 h target".
        val goal = category.goalHours?.let { "%.1f h target".format(Locale.getDefault(), it) } ?: "No target set"
        Text("${TimeUtils.formatDurationShort(category.trackedMillis)} actual · $goal", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The bar appears only when goalFraction is non-null.
        category.goalFraction?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) }
    }
}

/*
 * Renders the reports screen's per-session card and the dialog for picking a custom report range.
 * The card reads a TimelineSession and shows its zone and clock span, category, tracked duration,
 * an optional description and an overlap warning. The range dialog keeps both dates as saveable
 * text, reparses them into a ReportRange on every recomposition, and enables Apply only when that
 * parse yields a range. A single saveable picker field decides which of the two dates the shared
 * date-picker dialog edits.
 */
/**
 * The overlap warning depends only on the overlapsPrevious flag the item carries; this card does
 * no overlap check itself.
 */
@Composable
private fun TimelineSessionCard(item: TimelineSession, modifier: Modifier = Modifier) {
    AceCard(modifier = modifier, content = {
        val session = item.session
        // A session that runs past midnight is shown as ending at 24:00 on its start day.
        Text(
            text = "${TimeUtils.resolveZone(session.entry.zoneId).id} · ${session.start.toLocalTime()} – ${if (session.end.toLocalDate() > session.start.toLocalDate()) "24:00" else session.end.toLocalTime()}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = session.entry.category.ifBlank { "Uncategorized" },
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            text = "${TimeUtils.formatDurationShort(session.trackedMillis)} recorded",
            style = MaterialTheme.typography.bodySmall,
        )
        if (session.entry.description.isNotBlank()) {
            // The description is only rendered when it is not blank, so empty notes leave no gap
            // in the card.
            Text(
                text = session.entry.description,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        if (item.overlapsPrevious) {
            Text(
                text = "Overlaps an earlier session",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    },
    )
}

/**
 * Apply hands the parsed range to onApply but does not close the dialog; only onDismiss is wired
 * to closing here.
 */
@Composable
private fun CustomReportRangeDialog(
    range: ReportRange,
    onDismiss: () -> Unit,
    onApply: (ReportRange) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable without keys keeps these fields as first seeded, so a later change to range
    // does not reset them while the dialog stays composed.
    var from by rememberSaveable { mutableStateOf(range.start.toString()) }
    var until by rememberSaveable { mutableStateOf(range.endInclusive.toString()) }
    // Which date field ("from" or "until") currently has its picker open, if any.
    var picker by rememberSaveable { mutableStateOf<String?>(null) }
    // A null result means the text did not form a range; Apply stays disabled then.
    val selected = ReportRange.parse(from, until)
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier,
        confirmButton = {
            TextButton(onClick = { selected?.let(onApply) }, enabled = selected != null) {
                Text("Apply")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Custom range") },
        text = {
            Column {
                TextButton(onClick = { picker = "from" }) {
                    Text("From: $from")
                }
                TextButton(onClick = { picker = "until" }) {
                    Text("Until: $until")
                }
            }
        },
    )
    // The date picker is drawn over the alert dialog. Choosing a date writes only to the field
    // that opened it, and both selecting and dismissing clear picker, which closes it. Because
    // picker is saveable, an open picker survives recreation.
    picker?.let { field ->
        AceDatePickerDialog(
            initialDate = if (field == "from") from else until,
            onDismiss = { picker = null },
            onSelect = { selectedDate ->
                if (field == "from") from = selectedDate else until = selectedDate
                picker = null
            },
        )
    }
}

/*
 * Composables for the custom report-range dialog, plus a preview of the reports screen. The dialog
 * body binds two text fields to state owned by the caller. Each calendar button writes "from" or
 * "until" into pickerState so the caller knows which field the date picker fills. The caller also
 * supplies the parsed range as selected. A null selected shows the error line and disables OK, and
 * OK hands the non-null range to onApply.
 */
/**
 * The custom-range dialog body. The trailing calendar button on each field selects that field
 * for the date picker, and a helper line is shown while the entered range is not valid.
 */
@Composable
private fun CustomReportRangeDialogContent(
    fromState: MutableState<String>,
    untilState: MutableState<String>,
    selected: ReportRange?,
    pickerState: MutableState<String?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reading through the delegate recomposes the field whenever fromState changes, whether
        // from typing or from the date picker.
        val from by fromState
        // Every keystroke is stored as raw text and nothing here parses it, so validity is known
        // only through selected.
        OutlinedTextField(
            value = from,
            onValueChange = { fromState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("From") },
            trailingIcon = {
                IconButton(onClick = { pickerState.value = "from" }) {
                    Icon(Icons.Filled.DateRange, contentDescription = "Pick start date")
                }
            },
            singleLine = true,
        )
        // Mirrors the From field, but its calendar button writes "until" into pickerState.
        val until by untilState
        OutlinedTextField(
            value = until,
            onValueChange = { untilState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Until") },
            trailingIcon = {
                IconButton(onClick = { pickerState.value = "until" }) {
                    Icon(Icons.Filled.DateRange, contentDescription = "Pick end date")
                }
            },
            singleLine = true,
        )
        // This is the same null check that disables the confirm button, so the message shows
        // exactly while OK cannot be pressed.
        if (selected == null) {
            Text(
                text = "Enter valid dates with the end on or after the start.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun CustomReportRangeConfirmButton(selected: ReportRange?, onApply: (ReportRange) -> Unit) {
    // Disabling the button already blocks taps while selected is null, and the let call also keeps
    // onApply from ever getting a null range.
    TextButton(
        onClick = { selected?.let(onApply) },
        enabled = selected != null,
    ) { Text("OK") }
}

@Composable
private fun CustomReportRangeDismissButton(onDismiss: () -> Unit) {
    // Cancel only forwards onDismiss and does not clear the fields, because their state belongs to
    // the caller.
    TextButton(onClick = onDismiss) { Text("Cancel") }
}

/**
 * Preview of the reports screen with sample entries and categories.
 */
@Preview(showBackground = true)
@Composable
private fun ReportsPreview() {
    // A fixed date keeps the preview output the same on every render.
    val day = LocalDate.of(2026, 11, 15)
    // The same range is passed to ReportsContent and to summarize, so the header and the summary
    // describe one period.
    val range = ReportRange.week(day)
    // 9,000,000 ms is 9,000,000 / 3,600,000 = 2.5 hours, which matches the 09:00 to 11:30 times.
    val entries = listOf(
        TimesheetEntry(category = "Development", startDate = day.toString(), startTime = "09:00",
            endDate = day.toString(), endTime = "11:30", timeSpent = 9_000_000L),
    )
    val categories = listOf(
        Category(name = "Development", goal = 12f),
        Category(name = "Learning", goal = 4f),
    )
    AceTimeTrackerTheme {
        ReportsPreviewContent(entries, categories, range, day)
    }
}

/*
 * Shows design-time previews of the reports screen by running fixed sample entries and categories
 * through ReportCalculator and passing the results to ReportsContent. The two previews differ only
 * in data and range: a whole month, or a custom span of dates. ReportsPreviewContent builds the
 * summary for the range and the timeline for one day, then supplies a remembered snackbar host and
 * shared no-op callbacks.
 */
@Preview(showBackground = true)
@Composable
private fun ReportDetailsPreview() {
    AceTimeTrackerTheme {
        // Two entries fall on the preview day and one is dated in June, so the month summary and
        // the day timeline get both matching and non-matching dates.
        ReportsPreviewContent(
            entries = listOf(
                TimesheetEntry("1", category = "School", startDate = "2026-07-01", startTime = "09:00", endTime = "11:00", timeSpent = 7_200_000L, description = "Homework: science and maths"),
                TimesheetEntry("2", category = "Work", startDate = "2026-07-01", startTime = "13:00", endTime = "15:30", timeSpent = 9_000_000L, description = "Planning"),
                TimesheetEntry("3", category = "Family", startDate = "2026-06-17", startTime = "10:00", endTime = "11:15", timeSpent = 4_500_000L, description = "Mum")
            ),
            categories = listOf(
                Category("1", "School", colorHex = "#AFC6FF"),
                Category("2", "Work", colorHex = "#368F8B"),
                Category("3", "Family", colorHex = "#C07BAF")
            ),
            range = ReportRange.month(LocalDate.of(2026, 7, 1)),
            day = LocalDate.of(2026, 7, 1)
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun CustomRangePreview() {
    AceTimeTrackerTheme {
        // The custom range crosses from June into July, and its only entry sits on the range's
        // first date rather than on the preview day.
        ReportsPreviewContent(
            entries = listOf(
                TimesheetEntry("1", category = "School", startDate = "2026-06-29", startTime = "09:00", endTime = "12:00", timeSpent = 10_800_000L, description = "Custom task")
            ),
            categories = listOf(Category("1", "School", colorHex = "#AFC6FF")),
            range = ReportRange(
                LocalDate.of(2026, 6, 29),
                LocalDate.of(2026, 7, 3)
            ),
            day = LocalDate.of(2026, 7, 1)
        )
    }
}

// Renders the report content for sample data with every callback a no-op.
@Composable
private fun ReportsPreviewContent(
    entries: List<TimesheetEntry>,
    categories: List<Category>,
    range: ReportRange,
    day: LocalDate
) {
    val summary = ReportCalculator.summarize(entries, categories, range)
    val timeline = ReportCalculator.timeline(entries, day)
    val state = remember { SnackbarHostState() }
    // Remembering keeps one lambda instance across recompositions, and that instance fills all
    // seven parameterless callbacks.
    val noOp = remember { {} }
    // This is a separate lambda because that callback takes a ReportFormat argument.
    val noOpFormat = remember { { _: ReportFormat -> } }
    // The arguments are positional, so their order must follow ReportsContent's parameter list
    // exactly.
    ReportsContent(
        summary,
        timeline,
        range,
        day,
        false,
        state,
        noOp,
        noOp,
        noOp,
        noOp,
        noOp,
        noOp,
        noOp,
        noOpFormat
    )
}
