package com.drabera.acetimetracker.report

/** One category row of a report; goalHours is null when the category has no goal. */
data class CategoryReport(
    val name: String,
    val trackedMillis: Long,
    val goalHours: Double? = null,
) {
    // Tracked share of the goal for a progress bar, capped at 1; null without a positive goal.
    val goalFraction: Float?
        get() = goalHours?.takeIf { it > 0.0 }?.let { (trackedMillis / (it * 3_600_000.0)).toFloat().coerceIn(0f, 1f) }
}
