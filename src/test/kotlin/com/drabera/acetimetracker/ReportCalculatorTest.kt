/*
 * Checks ReportCalculator and ReportRange as plain functions over hand-built TimesheetEntry lists,
 * with no Android runtime. Entries are built through reportEntry from date and time strings,
 * tracked milliseconds and a zone. This lets the tests cover how the calculator parses entries,
 * rejects malformed ones, clips each session to the range and prorates its tracked time. The other
 * tests cover the one-day timeline (ordering, overlap flags, gaps) and how ranges are built,
 * stepped back and parsed.
 */
package com.drabera.acetimetracker

import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.report.CategoryReport
import com.drabera.acetimetracker.report.ReportCalculator
import com.drabera.acetimetracker.report.ReportRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * One hour in milliseconds.
 */
private const val H = 3_600_000L

/**
 * Internal so that ReportFilesTest can reuse it. The user id is fixed to "u" and the zone defaults
 * to UTC. The arguments are start date, start time, end date, end time, then tracked milliseconds.
 */
internal fun reportEntry(id: String, cat: String, sd: String, st: String, ed: String, et: String, ms: Long, zone: String = "UTC") =
    TimesheetEntry(id, "u", cat, sd, st, ed, et, ms, zoneId = zone)

class ReportCalculatorTest {
    // Dates in a fixed year, in month 3 unless another month is given.
    private fun day(d: Int, m: Int = 3) = LocalDate.of(2026, m, d)
    // Total tracked time for one entry alone in the range, with no categories.
    private fun tracked(e: TimesheetEntry, range: ReportRange) = ReportCalculator.summarize(listOf(e), emptyList(), range).totalMillis

    @Test
    fun summaryClipsAtRangeEndsProratesAndComparesWithThePreviousPeriod() {
        val entries = listOf(
            reportEntry("a", "Work", "2026-03-01", "22:00", "2026-03-02", "02:00", 2 * H), // 2h over 4h: 1h falls in the week
            reportEntry("b", "Work", "2026-03-08", "23:00", "", "01:00", 2 * H), // no end date: crosses midnight out of the week
            reportEntry("c", "Study", "2026-03-03", "09:00", "2026-03-03", "10:00", H),
            reportEntry("d", "Study", "2026-02-24", "09:00", "2026-02-24", "10:00", H),
            reportEntry("x1", "Work", "2026-03-03", "09:00", "2026-03-03", "10:00", -1),
            reportEntry("x2", "Work", "2026-02-30", "09:00", "2026-02-30", "10:00", H),
            reportEntry("x3", "Work", "2026-03-03", "25:00", "2026-03-03", "26:00", H),
            reportEntry("x4", "Work", "2026-03-03", "10:00", "2026-03-02", "09:00", H),
        )
        val categories = listOf(Category(name = "Work", goal = 4f), Category(name = "Study", goal = 0f), Category(name = "Idle", goal = 5f))
        // The Monday-to-Sunday week holding day 4, which runs from day 2 to day 8 (see the range
        // test below).
        val week = ReportRange.week(day(4))
        val summary = ReportCalculator.summarize(entries, categories, week)
        // 3h is a's 1h, b's hour before midnight on day 8, and c's 1h. The four x entries add
        // nothing.
        assertEquals(3 * H, summary.totalMillis)
        // The week before holds d's 1h plus a's other 1h, before midnight. (3h − 2h) / 2h gives
        // the 50% change below.
        assertEquals(2 * H, summary.previousMillis)
        assertEquals(50.0, summary.changePercent!!, 1e-9)
        // The four rejects are: negative tracked time, day 30 of month 2, hour 25, and an end
        // before the start.
        assertEquals(4, summary.invalidEntryCount)
        // Sessions are sorted by clipped start: a from midnight on day 2, c on day 3, b on day 8.
        assertEquals(listOf("a", "c", "b"), summary.sessions.map { it.entry.id })
        val first = summary.sessions[0]
        assertEquals(LocalDateTime.of(2026, 3, 2, 0, 0) to LocalDateTime.of(2026, 3, 2, 2, 0), first.start to first.end)
        assertEquals(H, first.trackedMillis)
        // b has no end date and its end time is earlier than its start, so it ends the next day;
        // here it is cut at the range's end, midnight after day 8.
        assertEquals(LocalDateTime.of(2026, 3, 9, 0, 0), summary.sessions[2].end)
        // Categories follow the given list. Idle has no entries but still appears with 0. A goal
        // of 0, as for Study, gives null instead of a goal.
        assertEquals(
            listOf(CategoryReport("Work", 2 * H, 4.0), CategoryReport("Study", H, null), CategoryReport("Idle", 0, 5.0)),
            summary.categories,
        )
        // 2h tracked over a 4h goal is 0.5.
        assertEquals(0.5f, summary.categories[0].goalFraction!!, 1e-6f)
        // With no time in the previous period the change is null, not a division by zero.
        assertNull(ReportCalculator.summarize(emptyList(), emptyList(), week).changePercent)
        // The one-day range on day 9 picks up only b's hour after midnight.
        assertEquals(H, ReportCalculator.summarize(entries, categories, ReportRange(day(9), day(9))).totalMillis)
    }

    @Test
    fun prorationSplitsExactlyAndTrackedTimeIsBoundedBySpan() {
        // 100 s over 3 min, split at midnight after 1 min: 33,333 + 66,667
        val split = reportEntry("s", "Work", "2026-03-02", "23:59", "2026-03-03", "00:02", 100_000)
        assertEquals(33_333L, tracked(split, ReportRange(day(2), day(2))))
        assertEquals(66_667L, tracked(split, ReportRange(day(3), day(3))))
        assertEquals(100_000L, tracked(split, ReportRange(day(2), day(3))))
        val minute = { ms: Long -> tracked(reportEntry("m", "W", "2026-03-02", "10:00", "2026-03-02", "10:01", ms), ReportRange(day(2), day(2))) }
        assertEquals(60_500L, minute(60_500)) // under a minute beyond the span extends it
        assertEquals(60_000L, minute(200_000)) // more is capped at the span
        assertEquals(30_000L, minute(30_000))
        // An entry with zero span and zero time is still listed as a session.
        val zero = ReportCalculator.summarize(listOf(reportEntry("z", "W", "2026-03-02", "10:00", "2026-03-02", "10:00", 0)), emptyList(), ReportRange(day(2), day(2)))
        assertEquals(1, zero.sessions.size)
        // Berlin springs forward at 02:00 on 2026-03-29: 01:00-04:00 is 2 real hours
        val dst = reportEntry("d", "W", "2026-03-29", "01:00", "2026-03-29", "04:00", 3 * H, "Europe/Berlin")
        assertEquals(2 * H, tracked(dst, ReportRange(day(29), day(29))))
        // The range is read in the entry's zone: 1h of 23:00-00:30 in New York falls on the 2nd there
        val ny = reportEntry("n", "W", "2026-03-02", "23:00", "2026-03-03", "00:30", 90 * 60_000, "America/New_York")
        assertEquals(H, tracked(ny, ReportRange(day(2), day(2))))
    }

    @Test
    fun timelineFlagsOverlapsAgainstTheFurthestEndAndListsGaps() {
        val d = "2026-03-03"
        val entries = listOf(
            reportEntry("E", "W", d, "13:00", d, "13:30", H / 2),
            reportEntry("A", "W", d, "08:00", d, "10:00", 2 * H),
            reportEntry("B", "W", d, "09:00", d, "09:30", H / 2),
            reportEntry("C", "W", d, "09:45", d, "11:00", 75 * 60_000),
            reportEntry("D", "W", d, "12:00", d, "13:00", H),
            reportEntry("P", "W", "2026-03-02", "23:00", d, "01:00", 2 * H),
            reportEntry("X", "W", "2026-03-04", "08:00", "2026-03-04", "09:00", H),
        )
        // X lies on the next day and is left out; P is clipped to the part after midnight.
        val timeline = ReportCalculator.timeline(entries, day(3))
        assertEquals(listOf("P", "A", "B", "C", "D", "E"), timeline.sessions.map { it.session.entry.id })
        // B starts at 09:00, inside A (08:00–10:00). C starts at 09:45, after B's end at 09:30 but
        // before A's end, so it is flagged only because the check uses the furthest end so far.
        assertEquals(listOf(false, false, true, true, false, false), timeline.sessions.map { it.overlapsPrevious })
        assertEquals(LocalDateTime.of(2026, 3, 3, 0, 0), timeline.sessions[0].session.start)
        assertEquals(H, timeline.sessions[0].session.trackedMillis)
        // The gaps are 01:00 (P's end) to 08:00, which is 7h before A, and 11:00 (C's end) to
        // 12:00, which is 1h before D. D ends exactly when E starts, so no gap is listed there.
        assertEquals(listOf("A" to 7 * H, "D" to H), timeline.gaps.map { it.followingEntryId to it.millis })
        assertEquals(LocalDateTime.of(2026, 3, 3, 11, 0), timeline.gaps[1].start)
        // B's 30m lie inside A, and C overlaps A from 09:45 to 10:00 for 15m: 45m in all.
        assertEquals(45 * 60_000L, timeline.overlapMillis)
    }

    @Test
    fun rangesCoverCalendarWeeksAndMonthsAndThePreviousPeriodOfSameLength() {
        // day(1) is the Sunday closing its week, so the range starts six days earlier, in the
        // previous month.
        assertEquals(ReportRange(LocalDate.of(2026, 2, 23), day(1)), ReportRange.week(day(1)))
        assertEquals(ReportRange(day(2), day(8)), ReportRange.week(day(2)))
        // The month range of a leap-year February ends on the 29th.
        assertEquals(ReportRange(LocalDate.of(2028, 2, 1), LocalDate.of(2028, 2, 29)), ReportRange.month(LocalDate.of(2028, 2, 15)))
        assertEquals(ReportRange(day(1), day(7)), ReportRange(day(8), day(14)).previous())
        // The previous period of a 31-day month range is the 31 days ending the day before it
        // starts, so it begins in month 1 rather than on month 2's first day.
        assertEquals(ReportRange(LocalDate.of(2026, 1, 29), LocalDate.of(2026, 2, 28)), ReportRange.month(day(10)).previous())
        assertEquals(1L, ReportRange(day(5), day(5)).days)
        assertEquals(ReportRange(day(5), day(5)), ReportRange.parse("2026-03-05", "2026-03-05"))
        // parse returns null for an end before the start, for year 0, and for dates that are not
        // zero-padded.
        assertNull(ReportRange.parse("2026-03-06", "2026-03-05"))
        assertNull(ReportRange.parse("0000-01-01", "2026-03-05"))
        assertNull(ReportRange.parse("2026-3-5", "2026-03-05"))
    }
}
