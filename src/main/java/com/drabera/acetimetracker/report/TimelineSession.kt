package com.drabera.acetimetracker.report

/**
 * Pairs a session with whether it starts before an earlier session has ended.
 */
data class TimelineSession(
    val session: ReportSession,
    val overlapsPrevious: Boolean
)
