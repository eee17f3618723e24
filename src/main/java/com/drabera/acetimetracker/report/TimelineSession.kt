package com.drabera.acetimetracker.report

/**
 * Pairs a session with whether it overlaps the previous one.
 */
data class TimelineSession(
    val session: ReportSession,
    val overlapsPrevious: Boolean
)
