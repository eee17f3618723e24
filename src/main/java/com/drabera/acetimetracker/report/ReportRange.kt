/*
 * Represents an inclusive span of dates, built directly, as the Monday-to-Sunday week or calendar
 * month containing a date, or by parsing two strings; previous() gives the adjacent earlier span
 * of equal length.
 */
package com.drabera.acetimetracker.report

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

data class ReportRange(val start: LocalDate, val endInclusive: LocalDate) {
    init {
        require(!endInclusive.isBefore(start))
    }

    /**
     * Adding one counts both ends, so a single-day range has 1 day.
     */
    val days: Long get() = ChronoUnit.DAYS.between(start, endInclusive) + 1L

    fun previous(): ReportRange {
        val previousEnd = start.minusDays(1)
        // Going back by days from start keeps the length, so a 7-day week yields the 7 days before
        // it.
        val previousStart = start.minusDays(days)
        return ReportRange(previousStart, previousEnd)
    }

    companion object {
        fun week(today: LocalDate): ReportRange {
            val start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            return ReportRange(start, start.plusDays(6))
        }

        fun month(today: LocalDate): ReportRange =
            ReportRange(today.withDayOfMonth(1), today.with(TemporalAdjusters.lastDayOfMonth()))

        fun parse(start: String, end: String): ReportRange? {
            val parsedStart = parseReportDate(start) ?: return null
            val parsedEnd = parseReportDate(end) ?: return null
            return if (parsedEnd >= parsedStart) ReportRange(parsedStart, parsedEnd) else null
        }
    }
}
