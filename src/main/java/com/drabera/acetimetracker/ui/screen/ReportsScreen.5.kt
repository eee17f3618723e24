/*
 * Renders the reports screen's per-session card and the dialog for picking a custom report range.
 * The card reads a TimelineSession and shows its zone and clock span, category, tracked duration,
 * an optional description and an overlap warning. The range dialog keeps both dates as saveable
 * text, reparses them into a ReportRange on every recomposition, and enables Apply only when that
 * parse yields a range. A single saveable picker field decides which of the two dates the shared
 * date-picker dialog edits.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drabera.acetimetracker.report.ReportRange
import com.drabera.acetimetracker.report.TimelineSession
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.components.AceDatePickerDialog
import com.drabera.acetimetracker.util.TimeUtils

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
