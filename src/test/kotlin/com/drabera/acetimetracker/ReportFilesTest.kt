/*
 * Runs ReportFiles.create under Robolectric on a one-week summary and checks the CSV it writes. It
 * checks the folder and name, the header, one fully quoted row per session clipped to the range,
 * CRLF line ends, and that each export gets its own file. The entries come from reportEntry,
 * shared with ReportCalculatorTest.
 */
package com.drabera.acetimetracker

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.drabera.acetimetracker.report.ReportCalculator
import com.drabera.acetimetracker.report.ReportFiles
import com.drabera.acetimetracker.report.ReportFormat
import com.drabera.acetimetracker.report.ReportRange
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ReportFilesTest {
    @Test
    fun csvHoldsOnlyTheRangesPartOfEachSessionInANewFile() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val entries = listOf(
            reportEntry("a", "Work", "2026-03-01", "22:00", "2026-03-02", "02:00", 7_200_000),
            reportEntry("b", "Study", "2026-03-08", "23:00", "", "01:00", 7_200_000).copy(description = "Read \"ch. 2\", notes"),
            reportEntry("c", "Work", "2026-03-10", "09:00", "2026-03-10", "10:00", 3_600_000),
        )
        // Within this week, a is cut to 00:00–02:00 on day 2 and b is cut at midnight. c falls
        // after the week and gets no row.
        val summary = ReportCalculator.summarize(entries, emptyList(), ReportRange.week(LocalDate.of(2026, 3, 2)))
        // create is a suspend function, so runBlocking waits for the file.
        val file = runBlocking { ReportFiles.create(context, summary, ReportFormat.CSV) }
        assertEquals(File(context.cacheDir, "reports"), file.parentFile)
        assertTrue(file.name.startsWith("AceTimeTracker-2026-03-02-2026-03-08-") && file.name.endsWith(".csv"))
        assertEquals(
            listOf(
                "Category,Start Date,Start Time,End Date,End Time,Duration,Description,Time Zone",
                "\"Work\",\"2026-03-02\",\"00:00\",\"2026-03-02\",\"02:00\",\"01:00:00\",\"\",\"UTC\"",
                "\"Study\",\"2026-03-08\",\"23:00\",\"2026-03-09\",\"00:00\",\"01:00:00\",\"Read \"\"ch. 2\"\", notes\",\"UTC\"",
            ),
            file.readText().removeSuffix("\r\n").split("\r\n"),
        )
        // A second export of the same summary gets a new name and leaves the first file in place.
        val again = runBlocking { ReportFiles.create(context, summary, ReportFormat.CSV) }
        assertNotEquals(file.name, again.name)
        assertTrue(file.exists())
    }
}
