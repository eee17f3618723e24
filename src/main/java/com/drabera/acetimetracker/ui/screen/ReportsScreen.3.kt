/*
 * Fills a lazy list with the reports screen: a range selector, a summary of the selected range
 * with export buttons and per-category totals, then a day header and that day's timeline of
 * sessions and idle gaps. The builder reads its data from the nullable report and timeline
 * arguments and shows a spinner for whichever one is still null. Every user action goes back out
 * through the callback parameters, and the builder changes no state of its own. The day header is
 * a separate composable whose Next arrow depends on whether the range covers a single day.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drabera.acetimetracker.report.DailyTimeline
import com.drabera.acetimetracker.report.ReportFormat
import com.drabera.acetimetracker.report.ReportRange
import com.drabera.acetimetracker.report.ReportSummary
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.util.TimeUtils
import java.time.LocalDate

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
        items(report.categories) { CategoryTotalRow(it, Modifier.fillMaxWidth()) }
        if (report.sessions.isEmpty()) item { AceCard(Modifier.fillMaxWidth()) { Text("No sessions in the selected range.", color = MaterialTheme.colorScheme.onSurfaceVariant) } }
        if (report.invalidEntryCount > 0) item { Text("${report.invalidEntryCount} record(s) with invalid dates or durations omitted.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }

    item { HorizontalDivider(Modifier.padding(top = 8.dp)) }
    item { ReportDayHeader(day, range, onPickDay, onPrevious, onNext) }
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
        timeline.sessions.forEachIndexed { index, it ->
            // The idle gap that directly precedes this session, if any.
            val gap = timeline.gaps.firstOrNull { gap ->
                gap.followingEntryId == it.session.entry.id && gap.followingStart == it.session.startInstant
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
            item(key = "session-$index") { TimelineSessionCard(it, Modifier.fillMaxWidth()) }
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
