/*
 * Shows design-time previews of the reports screen by running fixed sample entries and categories
 * through ReportCalculator and passing the results to ReportsContent. The two previews differ only
 * in data and range: a whole month, or a custom span of dates. ReportsPreviewContent builds the
 * summary for the range and the timeline for one day, then supplies a remembered snackbar host and
 * shared no-op callbacks.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import com.drabera.acetimetracker.report.ReportCalculator
import com.drabera.acetimetracker.report.ReportFormat
import com.drabera.acetimetracker.report.ReportRange
import com.drabera.acetimetracker.ui.theme.AceTimeTrackerTheme
import java.time.LocalDate

@Preview(showBackground = true)
@Composable
private fun ReportDetailsPreview() {
    AceTimeTrackerTheme {
        // Two entries fall on the preview day and one is dated in June, so the month summary and
        // the day timeline get both matching and non-matching dates.
        ReportsPreviewContent(
            entries = listOf(
                TimesheetEntry(1, "School", "Homework", "2026-07-01", "09:00", "11:00", note = "Science and maths"),
                TimesheetEntry(2, "Work", "Planning", "2026-07-01", "13:00", "15:30"),
                TimesheetEntry(3, "Family", "Mum", "2026-06-17", "10:00", "11:15")
            ),
            categories = listOf(
                Category(1, "School", "#AFC6FF"),
                Category(2, "Work", "#368F8B"),
                Category(3, "Family", "#C07BAF")
            ),
            range = ReportRange.Month,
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
                TimesheetEntry(1, "School", "Custom task", "2026-06-29", "09:00", "12:00")
            ),
            categories = listOf(Category(1, "School", "#AFC6FF")),
            range = ReportRange.Custom(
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
