/*
 * Ties a timesheet entry to local start and end times and a tracked duration; unless passed in,
 * the instants come from the entry's zoneId resolved through TimeUtils.resolveZone.
 */
package com.drabera.acetimetracker.report

import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.util.TimeUtils
import java.time.Instant
import java.time.LocalDateTime

data class ReportSession(
    val entry: TimesheetEntry,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val trackedMillis: Long,
    val startInstant: Instant = start.atZone(TimeUtils.resolveZone(entry.zoneId)).toInstant(),
    val endInstant: Instant = end.atZone(TimeUtils.resolveZone(entry.zoneId)).toInstant()
)
