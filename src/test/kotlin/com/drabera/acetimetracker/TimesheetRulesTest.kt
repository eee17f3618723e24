/*
 * Checks how entries are built and validated, how durations are measured and formatted, and the
 * exact CSV export text. Each test runs with the JVM default zone set to Asia/Tokyo and restores
 * the device zone afterwards. Tokyo has no DST, so any duration measured in the default zone is
 * the plain clock difference. The helper build lets each case change one argument, and error turns
 * a failed call into its message, or into null when the call succeeds.
 */
package com.drabera.acetimetracker

import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.util.EntryEditor
import com.drabera.acetimetracker.util.TimeUtils
import com.drabera.acetimetracker.util.TimesheetCsv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** EntryEditor's validation and durations, the TimeUtils rules under them, and the timesheet CSV. */
class TimesheetRulesTest {
    /**
     * This is captured when the instance is created, before tokyoDevice runs, so restoreZone puts
     * back the real device zone.
     */
    private val deviceZone = TimeZone.getDefault()
    /**
     * The stored 4_200_000 ms (70 minutes) matches neither New York's 1 h nor Tokyo's 2 h for
     * 01:00–03:00, so an assertion can tell whether the stored value was kept or measured again.
     */
    private val original = TimesheetEntry("e1", "u1", "Writing", "2024-03-10", "01:00", "2024-03-10", "03:00", 4_200_000L, "img", "old", "America/New_York")

    /**
     * TimeZone.setDefault changes the zone for the whole JVM, which is why the After method must
     * undo it.
     */
    @Before
    fun tokyoDevice() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    /**
     * endDate defaults to startDate, so changing only startDate keeps a same-day entry. The padded
     * " notes " shows whether trimming happened.
     */
    private fun build(
        start: String = "09:00", end: String = "10:00", startDate: String = "2024-03-10", endDate: String = startDate,
        userId: String = "u1", category: String = "Writing", from: TimesheetEntry? = null,
    ) = EntryEditor.build(from, userId, category, startDate, start, endDate, end, " notes ", "")

    private fun error(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    @Test
    fun newEntriesAreTrimmedAndTimedAcrossMidnightAndDst() {
        // 22:30 to 01:00 the next day is 2.5 h, which is 9_000_000 ms. No zone is passed, so the
        // entry takes the default, Tokyo.
        val entry = EntryEditor.build(null, "u1", " Writing ", "2024-01-01", "22:30", "2024-01-02", "01:00", " notes ", "img")
        assertEquals(listOf("u1", "Writing", "notes", "img", "Asia/Tokyo"), listOf(entry.userId, entry.category, entry.description, entry.imageUrl, entry.zoneId))
        assertEquals(9_000_000L, entry.timeSpent)
        assertTrue(entry.id.isNotBlank())
        // New York springs forward at 02:00 on 2024-03-10: 01:00 to 03:00 is one hour there, two in Tokyo.
        assertEquals(3_600_000L, EntryEditor.build(null, "u1", "W", "2024-03-10", "01:00", "2024-03-10", "03:00", "", "", "America/New_York").timeSpent)
        assertEquals(7_200_000L, build("01:00", "03:00").timeSpent)
    }

    @Test
    fun invalidInputIsRejectedWithItsMessage() {
        // A blank user and a user other than the original's "u1" both fail with this same message.
        val owner = "Sign in to the account that owns this entry"
        assertEquals(owner, error { build(userId = "") })
        assertEquals(owner, error { build(userId = "u2", from = original) })
        // The "Select Category" placeholder counts as no category, as a blank one does.
        assertEquals("Please select a category", error { build(category = "Select Category") })
        assertEquals("Please select a category", error { build(category = "  ") })
        val dates = "Enter valid dates (YYYY-MM-DD)"
        assertEquals(dates, error { build(startDate = "2023-02-29") })
        assertEquals(dates, error { build(endDate = "2024-3-11") })
        assertEquals(null, error { build(startDate = "2024-02-29") })
        // Hours run from 00 to 23, and the hour needs two digits.
        assertEquals("Enter valid times (HH:MM)", error { build(end = "24:00") })
        assertEquals("Enter valid times (HH:MM)", error { build(start = "9:00") })
        val order = "End time must be after the start time"
        assertEquals(order, error { build("10:00", "09:00") })
        // An equal start and end (zero length) is refused. The next line shows that an earlier end
        // date is refused even when its clock time is later.
        assertEquals(order, error { build("10:00", "10:00") })
        assertEquals(order, error { build("08:00", "11:00", startDate = "2024-03-11", endDate = "2024-03-10") })
    }

    @Test
    fun editsKeepIdZoneAndTheStoredDurationUntilAnEndpointChanges() {
        // With both endpoints unchanged, the edit keeps the id, the zone and the stored 70 minutes
        // rather than measuring again, but the description is still trimmed.
        val kept = build("01:00", "03:00", from = original)
        assertEquals(listOf("e1", "America/New_York", "notes"), listOf(kept.id, kept.zoneId, kept.description))
        assertEquals(4_200_000L, kept.timeSpent)
        // A changed endpoint is measured in the entry's own zone, across its DST gap.
        assertEquals(7_200_000L, build("01:00", "04:00", from = original).timeSpent)
        // With unchanged endpoints the kept duration is what gets validated, so a stored 0 fails
        // the order check.
        assertEquals("End time must be after the start time", error { build("01:00", "03:00", from = original.copy(timeSpent = 0L)) })
        // A blank stored zone falls back to the default zone: 01:00–04:00 in Tokyo is 3 h, which
        // is 10_800_000 ms.
        val zoneless = build("01:00", "04:00", from = original.copy(zoneId = ""))
        assertEquals("Asia/Tokyo" to 10_800_000L, zoneless.zoneId to zoneless.timeSpent)
    }

    @Test
    fun timeRulesValidateMeasureAndFormat() {
        listOf("2024-02-29", "1999-12-31").forEach { assertTrue(it, TimeUtils.isValidDate(it)) }
        // April 31, a two-digit year, trailing text and an empty string are all refused.
        listOf("2024-13-01", "2024-04-31", "24-01-01", "2024-01-01x", "").forEach { assertFalse(it, TimeUtils.isValidDate(it)) }
        listOf("00:00", "23:59").forEach { assertTrue(it, TimeUtils.isValidTime(it)) }
        listOf("24:00", "12:60", "7:30", "07:30 ", "ab:cd").forEach { assertFalse(it, TimeUtils.isValidTime(it)) }

        val ny = "America/New_York"
        // Fall back on 2024-11-03: 01:30 takes the earlier (summer) offset.
        assertEquals(3_600_000L, TimeUtils.calculateTimeSpentMillis("2024-11-03", "00:30", "2024-11-03", "01:30", ny))
        // 01:30 EDT is 05:30 UTC and 02:30 EST is 07:30 UTC, so the gap is 2 h.
        assertEquals(7_200_000L, TimeUtils.calculateTimeSpentMillis("2024-11-03", "01:30", "2024-11-03", "02:30", ny))
        // An unknown zone id does not throw. It gives the 2 h clock difference, as if there were
        // no gap on that day.
        assertEquals(7_200_000L, TimeUtils.calculateTimeSpentMillis("2024-03-10", "01:00", "2024-03-10", "03:00", "Not/AZone"))
        // An empty date gives 0 rather than throwing. The next line shows that a reversed range is
        // not clamped: 03:00 EDT minus 04:00 EDT is −1 h.
        assertEquals(0L, TimeUtils.calculateTimeSpentMillis("", "01:00", "2024-03-10", "03:00", ny))
        assertEquals(-3_600_000L, TimeUtils.calculateTimeSpentMillis("2024-03-10", "04:00", "2024-03-10", "03:00", ny))

        // Any positive value under a minute shows as "<1m", while 0 and negative values show "0m".
        // Whole hours drop the minutes, and 5_400_000 ms is 90 minutes, "1h 30m".
        assertEquals(listOf("<1m", "0m", "0m", "1m", "45m", "2h", "1h 30m"), listOf(59_999L, 0L, -5L, 60_000L, 2_700_000L, 7_200_000L, 5_400_000L).map(TimeUtils::formatDurationShort))
        // Negative values clamp to zero, and hours do not wrap at 24: 90_001 s is 25 h 0 m 1 s.
        assertEquals(listOf("00:00:00", "25:00:01"), listOf(-1L, 90_001_000L).map(TimeUtils::formatDuration))

        // Parsing uses the Tokyo default. Sunday 2024-03-17 maps back to Monday 2024-03-11, a
        // Monday maps to itself, and Wednesday 2025-01-01 maps to Monday 2024-12-30 across the
        // year.
        val day = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        assertEquals("2024-03-11", TimeUtils.startOfWeek(day.parse("2024-03-17 23:59")!!))
        assertEquals("2024-03-11", TimeUtils.startOfWeek(day.parse("2024-03-11 00:00")!!))
        assertEquals("2024-12-30", TimeUtils.startOfWeek(day.parse("2025-01-01 12:00")!!))
    }

    @Test
    fun csvQuotesEveryFieldAndNeutralisesFormulas() {
        val entries = listOf(
            TimesheetEntry("a", "u", "=SUM(A1)", "2024-01-01", "09:00", "2024-01-01", "10:30", 5_400_000L, "", "He said \"hi\"", "Europe/Paris"),
            TimesheetEntry("b", "u", " +cmd", "2024-01-02", "09:00", "2024-01-02", "09:01", 60_000L, "", "\tx", ""),
            TimesheetEntry("c", "u", "-5", "2024-01-03", "09:00", "2024-01-03", "09:01", 60_000L, "", "@home", "Bad/Zone"),
            TimesheetEntry("d", "u", "a=b", "2024-01-04", "09:00", "2024-01-04", "09:01", 60_000L, "", "one\ntwo", "UTC"),
        )
        // Lines end in CRLF, and every field is quoted with inner quotes doubled. A field starting
        // with =, +, -, @ or a tab, or after leading spaces, gets a ' prefix, while "a=b" does
        // not. The id, user and image are not exported. A blank zone or "Bad/Zone" exports as the
        // default zone, and the duration is timeSpent as HH:MM:SS.
        val expected = "Category,Start Date,Start Time,End Date,End Time,Duration,Description,Time Zone\r\n" +
            "\"'=SUM(A1)\",\"2024-01-01\",\"09:00\",\"2024-01-01\",\"10:30\",\"01:30:00\",\"He said \"\"hi\"\"\",\"Europe/Paris\"\r\n" +
            "\"' +cmd\",\"2024-01-02\",\"09:00\",\"2024-01-02\",\"09:01\",\"00:01:00\",\"'\tx\",\"Asia/Tokyo\"\r\n" +
            "\"'-5\",\"2024-01-03\",\"09:00\",\"2024-01-03\",\"09:01\",\"00:01:00\",\"'@home\",\"Asia/Tokyo\"\r\n" +
            "\"a=b\",\"2024-01-04\",\"09:00\",\"2024-01-04\",\"09:01\",\"00:01:00\",\"one\ntwo\",\"UTC\"\r\n"
        assertEquals(expected, TimesheetCsv.export(entries))
    }
}
