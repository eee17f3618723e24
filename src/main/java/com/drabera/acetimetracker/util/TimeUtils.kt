package com.drabera.acetimetracker.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.DateTimeException
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeUtils {

    private const val DATE_FORMAT = "yyyy-MM-dd"
    private const val TIME_FORMAT = "HH:mm"
    private const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm"
    private val LOCAL_FORMATTER: DateTimeFormatter =
        DateTimeFormatter.ofPattern(DATE_TIME_FORMAT, Locale.US)

    /**
     * A new formatter is built on every call because SimpleDateFormat is not thread-safe.
     * Non-lenient parsing rejects values such as 25:00 or 2024-02-30 instead of rolling them over.
     */
    private fun strictFormat(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }

    /**
     * Calculates the difference between two times (HH:MM) and returns it as HH:MM.
     */
    fun calculateTimeDifference(startTime: String, endTime: String): String {
        val diff = calculateTimeSpentMillis(startTime, endTime)
        // Parse failures and end-before-start both show as "00:00", because the two-argument
        // calculateTimeSpentMillis cannot cross midnight. For example, 09:00 to 10:30 gives
        // 5,400,000 ms, which formats as "01:30".
        if (diff <= 0) return "00:00"
        val hours = diff / 3_600_000
        val minutes = diff % 3_600_000 / 60_000
        return String.format(Locale.US, "%02d:%02d", hours, minutes)
    }

    /**
     * Returns time difference between two "HH:MM" strings in milliseconds.
     */
    fun calculateTimeSpentMillis(startTime: String, endTime: String): Long {
        val format = strictFormat(TIME_FORMAT)

        return try {
            // Both times are parsed onto the same base day, so an end earlier than the start gives
            // a negative result.
            val start = format.parse(startTime) ?: return 0L
            val end = format.parse(endTime) ?: return 0L
            end.time - start.time
        } catch (_: ParseException) {
            0L
        }
    }

    /**
     * Spans two dates + times and returns duration in milliseconds (supports overnights).
     * Both endpoints are read in the device zone — see [calculateTimeSpentMillis] overload.
     */
    fun calculateTimeSpentMillis(
        startDate: String,
        startTime: String,
        endDate: String,
        endTime: String,
    ): Long = calculateTimeSpentMillis(startDate, startTime, endDate, endTime, "")

    /**
     * Spans two dates + times read with one [zoneId] and returns duration in milliseconds, so the
     * span is exact even when a DST transition falls between the endpoints.
     *
     * Blank, unparseable, or non-resolving endpoints return 0.
     */
    fun calculateTimeSpentMillis(
        startDate: String,
        startTime: String,
        endDate: String,
        endTime: String,
        zoneId: String,
    ): Long {
        // Validating first means blank or malformed input returns 0 instead of reaching the
        // parser.
        if (!isValidDate(startDate) || !isValidTime(startTime) ||
            !isValidDate(endDate) || !isValidTime(endTime)
        ) {
            return 0L
        }

        // A blank zone, such as the one the four-argument overload passes, resolves to the device
        // zone.
        val zone = resolveZone(zoneId)
        return try {
            // atZone moves a wall time that falls in a DST gap forward and picks the earlier
            // offset in an overlap. Across a one-hour spring-forward, 01:00 to 03:00 measures 1
            // hour.
            val start = LocalDateTime.parse("$startDate $startTime", LOCAL_FORMATTER).atZone(zone)
            val end = LocalDateTime.parse("$endDate $endTime", LOCAL_FORMATTER).atZone(zone)
            Duration.between(start, end).toMillis()
        } catch (_: DateTimeException) {
            0L
        }
    }

    /** The device's current time-zone identifier, e.g. `Europe/London`. */
    fun currentZoneId(): String = ZoneId.systemDefault().id

    /**
     * Resolves a stored [zoneId], falling back to the device zone when it is blank or invalid
     * rather than throwing.
     */
    fun resolveZone(zoneId: String): ZoneId =
        zoneId.takeIf { it.isNotBlank() }?.let { id -> runCatching { ZoneId.of(id) }.getOrNull() }
            ?: ZoneId.systemDefault()

    /**
     * Parses a date + time as a wall-clock [Date].
     * Returns null instead of a misleading date when an endpoint is blank or malformed.
     */
    fun parseDateTime(date: String, time: String): Date? {
        // DateFormat.parse(String) ignores trailing text, so the format checks run first to stop
        // input like "10:00xyz" from parsing.
        if (!isValidDate(date) || !isValidTime(time)) return null

        return try {
            strictFormat(DATE_TIME_FORMAT).parse("$date $time")
        } catch (_: ParseException) {
            null
        }
    }

    /** 'yyyy-MM-dd' */
    fun formatDate(date: Date): String = strictFormat(DATE_FORMAT).format(date)

    /** 'HH:mm' */
    fun formatTime(date: Date): String = strictFormat(TIME_FORMAT).format(date)

    /** Today's date in `yyyy-MM-dd` format. */
    fun today(): String = formatDate(Date())

    /**
     * The Monday (`yyyy-MM-dd`) of the week [now] falls in.
     *
     * Weeks run Monday→Sunday, anchored to the calendar week rather than a rolling seven days, so
     * every day from Monday through Sunday shares the same week. Time of day is irrelevant — the
     * date is snapped to that week's Monday before formatting.
     *
     * @param now the instant to resolve the containing week from.
     */
    fun startOfWeek(now: Date = Date()): String {
        // Calendar uses the device zone and locale, so the Monday is the one in the device zone.
        val cal = Calendar.getInstance().apply {
            time = now
            firstDayOfWeek = Calendar.MONDAY
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Step back to Monday: days since Monday, with Sunday (DAY_OF_WEEK == SUNDAY == 1) → 6.
        val daysSinceMonday = (cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7
        // Wednesday gives (4 - 2 + 7) % 7 = 2 days back. Subtracting from the day of month rolls
        // across month and year boundaries.
        cal.add(Calendar.DAY_OF_MONTH, -daysSinceMonday)
        return formatDate(cal.time)
    }

    /**
     * Format a duration in milliseconds to "HH:MM:SS"
     */
    fun formatDuration(timeInMillis: Long): String {
        // Negative durations show as 00:00:00. Hours are not capped at 24, so 90,000,000 ms gives
        // "25:00:00".
        val millis = timeInMillis.coerceAtLeast(0)
        val hours = millis / 3_600_000
        val minutes = millis % 3_600_000 / 60_000
        val seconds = millis % 60_000 / 1_000
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }

    /** Compact "Xh Ym" summary. */
    fun formatDurationShort(timeInMillis: Long): String {
        // Anything positive but under a minute would floor to 0m; show "<1m" so an entry that
        // genuinely ran isn't rendered as zero.
        if (timeInMillis in 1 until 60_000) return "<1m"
        // Negative durations floor to "0m". 5,400,000 ms is 90 minutes, giving "1h 30m", and
        // 7,200,000 ms gives "2h".
        val totalMinutes = timeInMillis.coerceAtLeast(0) / 60_000
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return when {
            hours > 0 && minutes > 0 -> "${hours}h ${minutes}m"
            hours > 0 -> "${hours}h"
            else -> "${minutes}m"
        }
    }

    /** Decimal hours (e.g. 90 minutes → 1.5h). */
    fun millisToHours(timeInMillis: Long): Float = timeInMillis / 3_600_000f

    /**
     * Validate a "YYYY-MM-DD" string
     */
    fun isValidDate(date: String): Boolean {
        // The regex fixes the digit counts and rejects trailing text. The strict parse then
        // rejects out-of-range values such as month 13.
        if (!date.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) return false
        return try {
            strictFormat(DATE_FORMAT).parse(date) != null
        } catch (_: ParseException) {
            false
        }
    }

    /**
     * Validate a "HH:MM" string
     */
    fun isValidTime(time: String): Boolean {
        // The regex fixes the digit counts and rejects trailing text. The strict parse then
        // rejects out-of-range values such as 24:60.
        if (!time.matches(Regex("^\\d{2}:\\d{2}$"))) return false
        return try {
            strictFormat(TIME_FORMAT).parse(time) != null
        } catch (_: ParseException) {
            false
        }
    }
}
