/*
 * Turns raw timesheet entries into report data. normalize checks each entry's date and time
 * strings and builds a session with absolute instants in the entry's zone. clip trims a session to
 * a date range and prorates its tracked time. summarize and timeline both start from these two
 * steps: summarize totals the clipped sessions per category alongside goals, and timeline orders
 * one day's sessions to find gaps and overlapping time.
 */
package com.drabera.acetimetracker.report

import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.util.TimeUtils
import java.math.BigInteger
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

object ReportCalculator {
    fun summarize(
        entries: List<TimesheetEntry>,
        categories: List<Category>,
        range: ReportRange,
    ): ReportSummary {
        // Entries that normalize rejects are dropped here, and their count becomes skipped below.
        val valid = entries.mapNotNull(::normalize)
        val sessions = valid.mapNotNull { it.clip(range) }
            .sortedBy { it.startInstant }

        val byCategory = sessions.groupBy { it.entry.category }
        val totals = byCategory.mapValues { (_, sessions) ->
            sessions.sumOf { it.trackedMillis }
        }
        val goals = categories.associateBy { it.name }
        // Set union, so a goal category with no sessions still gets a zero row; goals are kept
        // only when finite and positive.
        val rows = (goals.keys + totals.keys).map { name ->
            CategoryReport(
                name = name,
                trackedMillis = totals[name] ?: 0,
                goalHours = goals[name]?.goal
                    ?.takeIf { it.isFinite() && it > 0f }
                    ?.toDouble(),
            )
        }.sortedByDescending { it.trackedMillis }

        val total = sessions.sumOf { it.trackedMillis }
        // Clips the unclipped normalized sessions again, this time to range.previous(), for the
        // comparison total.
        val previous = valid.mapNotNull { it.clip(range.previous()) }
            .sumOf { it.trackedMillis }
        val skipped = entries.size - valid.size
        return ReportSummary(range, sessions, total, previous, rows, skipped)
    }

    fun timeline(entries: List<TimesheetEntry>, day: LocalDate): DailyTimeline {
        val daily = entries.mapNotNull(::normalize)
            .mapNotNull { it.clip(ReportRange(day, day)) }
            .sortedBy { it.startInstant }
        val gaps = mutableListOf<TimelineGap>()
        var coveredUntil: Instant? = null
        val timelineSessions = daily.map { session ->
            val previousEnd = coveredUntil
            // A gap needs a start strictly after the latest end seen so far, so one long session
            // hides the ends of shorter ones inside it.
            val gap = previousEnd?.takeIf { session.startInstant > it }?.let {
                val zone = TimeUtils.resolveZone(session.entry.zoneId)
                TimelineGap(
                    start = it.atZone(zone).toLocalDateTime(),
                    end = session.start,
                    millis = Duration.between(it, session.startInstant).toMillis(),
                    followingStart = session.startInstant,
                    zoneId = zone.id,
                    followingEntryId = session.entry.id,
                )
            }
            if (gap != null) gaps.add(gap)
            val overlaps = previousEnd != null && session.startInstant < previousEnd
            // Keeps the furthest end seen, so an enclosed session never pulls coverage back.
            coveredUntil = maxOf(coveredUntil ?: session.endInstant, session.endInstant)
            TimelineSession(session, overlaps)
        }

        // +1 when a session starts, -1 when it ends; time with more than one active session overlaps
        val events = sortedMapOf<Instant, MutableList<Int>>()
        // Changes at a shared instant are summed together; a session ending exactly when another
        // starts nets to zero there, as does a zero-length session.
        daily.forEach { session ->
            events.getOrPut(session.startInstant) { mutableListOf() }.add(1)
            events.getOrPut(session.endInstant) { mutableListOf() }.add(-1)
        }
        var active = 0
        var last: Instant? = null
        var overlapMillis = 0L
        events.forEach { (instant, changes) ->
            if (active > 1) {
                overlapMillis += Duration.between(last, instant).toMillis()
            }
            active += changes.sum()
            last = instant
        }

        return DailyTimeline(
            day = day,
            sessions = timelineSessions,
            gaps = gaps,
            overlapMillis = overlapMillis,
        )
    }

    private fun normalize(entry: TimesheetEntry): ReportSession? {
        if (entry.timeSpent < 0) return null
        val startDay = parseReportDate(entry.startDate) ?: return null
        val endDay = if (entry.endDate.isBlank()) {
            startDay
        } else {
            parseReportDate(entry.endDate) ?: return null
        }
        val startTime = normalizeTime(entry.startTime) ?: return null
        val start = startDay.atTime(startTime)
        val endTime = normalizeTime(entry.endTime) ?: return null
        var end = endDay.atTime(endTime)
        // Only a blank end date may roll past midnight, e.g. 22:00 to 01:00 moves to the next day;
        // an explicit earlier end date is rejected.
        if (entry.endDate.isBlank() && end < start) end = end.plusDays(1)
        if (end < start) return null

        val zone = TimeUtils.resolveZone(entry.zoneId)
        val startInstant = start.atZone(zone).toInstant()
        var endInstant = end.atZone(zone).toInstant()
        // The order can still invert across a zone offset change.
        if (endInstant < startInstant) return null
        var displayedMillis = Duration.between(startInstant, endInstant).toMillis()
        // Tracked time up to a minute beyond the minute-precision span extends the end
        if (entry.timeSpent > displayedMillis && entry.timeSpent - displayedMillis < 60_000) {
            endInstant = startInstant.plusMillis(entry.timeSpent)
            end = endInstant.atZone(zone).toLocalDateTime()
            displayedMillis = entry.timeSpent
        }
        // A zero-length span is kept only when nothing was tracked.
        return if (displayedMillis == 0L) {
            if (entry.timeSpent == 0L) {
                ReportSession(entry, start, end, 0)
            } else {
                null
            }
        } else {
            ReportSession(
                entry = entry,
                start = start,
                end = end,
                trackedMillis = entry.timeSpent.coerceAtMost(displayedMillis),
                startInstant = startInstant,
                endInstant = endInstant,
            )
        }
    }

    private fun normalizeTime(value: String): LocalTime? =
        if (Regex("[0-9]{2}:[0-9]{2}").matches(value)) runCatching { LocalTime.parse(value) }.getOrNull() else null

    private fun ReportSession.clip(range: ReportRange): ReportSession? {
        val zone = TimeUtils.resolveZone(entry.zoneId)
        // The range is half-open in the entry's own zone, ending at the midnight after
        // endInclusive.
        val rangeStart = range.start.atStartOfDay(zone).toInstant()
        val rangeEnd = range.endInclusive.plusDays(1).atStartOfDay(zone).toInstant()
        if (startInstant == endInstant) {
            // A zero-length session has no span to prorate, which also keeps cumulative from
            // dividing by zero.
            return takeIf { startInstant >= rangeStart && startInstant < rangeEnd }
        }
        val clippedStart = maxOf(rangeStart, startInstant)
        val clippedEnd = minOf(rangeEnd, endInstant)
        if (clippedEnd <= clippedStart) return null

        // Tracked time accrued up to the given instant, spread evenly over the session
        fun cumulative(at: Instant) = BigInteger.valueOf(trackedMillis)
            .multiply(BigInteger.valueOf(Duration.between(startInstant, at).toMillis()))
            .divide(BigInteger.valueOf(Duration.between(startInstant, endInstant).toMillis()))
            .toLong()

        // Subtracting floored cumulative values makes the pieces clipped to adjacent ranges add up
        // exactly. Example: 22:00 to 02:00 (14,400,000 ms) with 12,000,000 tracked gives 6,000,000
        // on each day. BigInteger keeps the product from overflowing.
        val clippedDuration = cumulative(clippedEnd) - cumulative(clippedStart)
        return copy(
            start = clippedStart.atZone(zone).toLocalDateTime(),
            end = clippedEnd.atZone(zone).toLocalDateTime(),
            trackedMillis = clippedDuration,
            startInstant = clippedStart,
            endInstant = clippedEnd,
        )
    }
}

fun parseReportDate(value: String): LocalDate? {
    // Impossible dates such as 2023-02-30 throw and become null, and year 0000 is rejected.
    if (!Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(value)) return null
    return runCatching { LocalDate.parse(value).takeIf { it.year > 0 } }.getOrNull()
}
