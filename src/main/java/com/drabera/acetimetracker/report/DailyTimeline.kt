package com.drabera.acetimetracker.report

import java.time.LocalDate

/** One day's sessions in start order, the idle gaps between them and the total overlapping time. */
data class DailyTimeline(
    val day: LocalDate,
    val sessions: List<TimelineSession>,
    val gaps: List<TimelineGap>,
    val overlapMillis: Long,
)
