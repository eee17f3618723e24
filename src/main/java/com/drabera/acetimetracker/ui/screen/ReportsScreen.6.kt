/*
 * Composables for the custom report-range dialog, plus a preview of the reports screen. The dialog
 * body binds two text fields to state owned by the caller. Each calendar button writes "from" or
 * "until" into pickerState so the caller knows which field the date picker fills. The caller also
 * supplies the parsed range as selected. A null selected shows the error line and disables OK, and
 * OK hands the non-null range to onApply.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.report.ReportRange
import com.drabera.acetimetracker.ui.theme.AceTimeTrackerTheme
import java.time.LocalDate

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
    // The same range is passed as selected and to summarize, so the header and the summary
    // describe one period.
    val range = ReportRange.week(day)
    // 9,000,000 ms is 9,000,000 / 3,600,000 = 2.5 hours, which matches the 09:00 to 11:30 times.
    val entries = listOf(
        TimesheetEntry(category = "Development", startDate = day.toString(), startTime = "09:00",
            endDate = day.toString(), endTime = "11:30", durationMillis = 9_000_000L),
    )
    val categories = listOf(
        Category(name = "Development", targetHours = 12f),
        Category(name = "Learning", targetHours = 4f),
    )
    AceTimeTrackerTheme {
        // totalByCategory sums hours by category name and then maps every Category to its sum, or
        // to 0.0 if it has none. Here that gives Development 2.5 and Learning 0.0. Entries whose
        // name matches no Category are dropped from this map, which agrees with the
        // uncategorizedHours of 0.0 passed alongside.
        Scaffold { innerPadding ->
            ReportsContent(
                entries = entries,
                categories = categories,
                totalByCategory = { entries.groupingBy { it.category }.fold(0.0) { a, e -> a + e.durationHours }.let { m -> categories.associateWith { m[it.name] ?: 0.0 } } },
                uncategorizedHours = 0.0,
                totalWorkedHours = entries.sumOf { it.durationHours },
                loading = false,
                error = null,
                selected = range,
                preset = ReportRangePreset.THIS_WEEK,
                pendingCustom = null,
                summary = summarize(categories, entries, range),
                onPreset = {},
                onPrevious = {},
                onNext = {},
                onCustomRequest = {},
                onApplyCustomRange = {},
                onDismissCustomRange = {},
                onExport = {},
                modifier = Modifier.padding(innerPadding),
            )
        }
    }
}
