/*
 * Describes an interval between two local times, with millis defaulting to their Duration, which
 * is negative when end precedes start.
 */
package com.drabera.acetimetracker.report

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime

data class TimelineGap(
    val start: LocalDateTime,
    val end: LocalDateTime,
    val millis: Long = Duration.between(start, end).toMillis(),
    val followingStart: Instant? = null,
    val zoneId: String = "",
    val followingEntryId: String = ""
)
