/*
 * Drives the Reports and My progress screens of MainActivity under Robolectric for a new account
 * that signedInWithEntries fills with four entries and two categories. The reports test reads the
 * week totals, goal rows and timeline, and sets a custom start date through the date picker. It
 * then steps the timeline back a day and forward again, exports a CSV whose file and share intent
 * it inspects, and expects the PDF export to fail. The progress test filters sessions by category
 * and then switches to all time. All dates are relative to today, so the expected totals do not
 * depend on the run date.
 */
package com.drabera.acetimetracker

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.CategoryRepository
import com.drabera.acetimetracker.data.repository.TimesheetRepository
import com.drabera.acetimetracker.report.ReportRange
import com.drabera.acetimetracker.ui.activity.MainActivity
import com.drabera.acetimetracker.util.Resource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/** Jobs 12 (Reports) and 11 (My progress), from MainActivity of a signed-in stand-in account. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ReportJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Read once, so entries and expected labels use the same day.
     */
    private val today = LocalDate.now()
    private val lastWeek = today.minusDays(7)

    /**
     * Tries the condition up to 200 times, sleeping 20 ms and calling idle between tries. The
     * final assert turns a timeout into a test failure.
     */
    private fun until(cond: () -> Boolean) {
        repeat(200) {
            if (cond()) return
            Thread.sleep(20); idle()
        }
        assertTrue(cond())
    }

    /**
     * Matches any node containing the text as a substring, and waits up to 10 seconds.
     */
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Today: Work 08-10, Study 11-12, Work 11:30-12:30 (a gap, an overlap); last week: Work 2h. Goals Work 3h, Study 2h. */
    private fun signedInWithEntries(): MainActivity {
        var uid = ""
        // A random address gives every run a new account; uid stays empty until registration calls
        // back with Success.
        AuthRepository().register("t5-${UUID.randomUUID()}@example.com", "secret123") { if (it is Resource.Success) uid = it.data.userId }
        until { uid.isNotEmpty() }
        val d = today.toString()
        val w = lastWeek.toString()
        // Counts successful writes: four entries plus two categories, the 6 awaited below.
        var saved = 0
        listOf(
            TimesheetEntry("e1", category = "Work", startDate = d, startTime = "08:00", endDate = d, endTime = "10:00", timeSpent = 7_200_000, description = "Planning"),
            TimesheetEntry("e2", category = "Study", startDate = d, startTime = "11:00", endDate = d, endTime = "12:00", timeSpent = 3_600_000),
            TimesheetEntry("e3", category = "Work", startDate = d, startTime = "11:30", endDate = d, endTime = "12:30", timeSpent = 3_600_000),
            TimesheetEntry("e4", category = "Work", startDate = w, startTime = "09:00", endDate = w, endTime = "11:00", timeSpent = 7_200_000),
        ).forEach { TimesheetRepository().saveTimesheetEntry(uid, it) { r -> if (r is Resource.Success) saved++ } }
        listOf(Category("c1", "Work", goal = 3f, colorHex = "#2563EB"), Category("c2", "Study", goal = 2f, colorHex = "#10B981"))
            .forEach { CategoryRepository().addCategory(uid, it) { r -> if (r is Resource.Success) saved++ } }
        until { saved == 6 }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun reportsWeekTimelineCustomRangeAndExports() {
        val main = signedInWithEntries()
        compose.onNodeWithText("Reports").performClick()
        shows("TIME TRACKED")
        // This week holds e1's 2h plus e2's and e3's hour each: 4h in three sessions. Last week's
        // 2h makes the change +100%.
        compose.onNodeWithText("4h").assertExists()
        compose.onNodeWithText("3 sessions · 7 days").assertExists()
        compose.onNodeWithText("+100.0% vs previous period").assertExists()
        // Work has 3h against its 3h goal, and Study has 1h against 2h.
        compose.onNodeWithText("3h actual · 3.0 h target").assertExists()
        compose.onNodeWithText("1h actual · 2.0 h target").assertExists()
        screenshot(main, "reports-week")
        val list = compose.onNode(hasScrollToIndexAction())
        // e3 starts at 11:30, inside e2 (11:00–12:00), so e3 is flagged. The gap is between e1's
        // end at 10:00 and e2's start at 11:00, and 11:30–12:00 is the 30m of overlap.
        list.performScrollToNode(hasText("Overlaps an earlier session"))
        compose.onNodeWithText("10:00 – 11:00 · 1h gap", substring = true).assertExists()
        compose.onNodeWithText("30m of overlapping session spans").assertExists()
        screenshot(main, "reports-timeline")

        list.performScrollToIndex(0)
        compose.onNodeWithText("Custom day").performClick()
        compose.onNodeWithText("From:", substring = true).performClick()
        // The picker is expected to open on the month of this week's start, so it steps back only
        // when last week's day falls in an earlier month.
        if (lastWeek.month != ReportRange.week(today).start.month) compose.onNodeWithContentDescription("Change to previous month").performClick()
        // Day cells are found by their full US-formatted label.
        compose.onNodeWithText(lastWeek.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US))).performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("From: $lastWeek").assertExists()
        compose.onNodeWithText("Apply").performClick()
        // The range now runs from last week's day to this week's end, so e4 joins: 4 sessions, 6h.
        shows("4 sessions")
        compose.onNodeWithText("6h").assertExists()
        compose.onNodeWithText("$lastWeek  →  ${ReportRange.week(today).endInclusive}").assertExists()

        list.performScrollToNode(hasText("Prev"))
        // Yesterday has no entries, so the timeline shows its empty message; Next returns to
        // today, where the overlap is shown again.
        compose.onNodeWithText("Prev").performClick()
        shows(today.minusDays(1).format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy")))
        compose.onNodeWithText("No visualizable sessions for this date.").assertExists()
        compose.onNodeWithText("Next").performClick()
        list.performScrollToNode(hasText("Overlaps an earlier session"))

        list.performScrollToIndex(0)
        compose.onNodeWithText("Export CSV").performClick()
        shows("Report exported")
        screenshot(main, "reports-exported")
        val files = File(main.cacheDir, "reports").listFiles()!!
        assertEquals(1, files.size)
        // trim drops the final line end, so the 5 rows are the header plus all four sessions of
        // the custom range.
        val rows = files[0].readText().trim().lines()
        assertEquals(5, rows.size)
        assertTrue(rows.any { "\"$lastWeek\"" in it } && rows.any { "Planning" in it })
        // The export shares through a chooser wrapping ACTION_SEND, whose stream is a content URI
        // from the app's FileProvider for the file under reports.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.drabera.acetimetracker.fileprovider/reports/${files[0].name}", uri.toString())

        // Waits for Export PDF to be enabled again after the CSV export before pressing it.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Export PDF") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Export PDF").performClick()
        // The PDF export must report failure and leave no extra file behind.
        shows("Could not export the report")
        assertEquals(1, File(main.cacheDir, "reports").listFiles()!!.size)
    }

    @Test
    fun myProgressShowsTimeGoalsAndCategorySessions() {
        val main = signedInWithEntries()
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.onNodeWithText("My progress").performClick()
        // The default view counts only this week's three sessions, 4h in all.
        shows("All sessions · 3")
        compose.onNodeWithText("4h").assertExists()
        compose.onNodeWithText("1 / 2").assertExists()
        // Before filtering, "Study" appears in two nodes; after the Work filter, only one remains.
        assertEquals(2, compose.onAllNodes(hasText("Study")).fetchSemanticsNodes().size)
        // The clickable Work node is the category filter; it narrows the list to e1 and e3.
        compose.onNode(hasText("Work") and hasClickAction()).performClick()
        shows("Work · 2")
        assertEquals(1, compose.onAllNodes(hasText("Study")).fetchSemanticsNodes().size)
        screenshot(main, "progress-work")
        compose.onNodeWithText("All time").performClick()
        // All time adds last week's Work entry: three Work sessions, and 6h in total.
        shows("Work · 3")
        compose.onNodeWithText("6h").assertExists()
    }
}
