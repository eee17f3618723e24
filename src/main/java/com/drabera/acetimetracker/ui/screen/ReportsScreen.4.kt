/*
 * Draws parts of a time report with Compose: a row for stepping through days, a card comparing
 * tracked time with the previous period, and a card for each category's goal. Each composable
 * holds no state; it reads a ReportSummary, CategoryReport or day and range. Day changes go back
 * to the caller through the three callbacks. All durations are shown through
 * TimeUtils.formatDurationShort.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drabera.acetimetracker.R
import com.drabera.acetimetracker.report.CategoryReport
import com.drabera.acetimetracker.report.ReportRange
import com.drabera.acetimetracker.report.ReportSummary
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.util.TimeUtils
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Previous/next buttons stay enabled only while the day is inside the report range.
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
