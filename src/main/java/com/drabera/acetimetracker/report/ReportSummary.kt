package com.drabera.acetimetracker.report

/**
 * For changePercent, previous 7,200,000 ms and total 10,800,000 ms give 50.0; a decrease gives a
 * negative value.
 */
data class ReportSummary(
    val range: ReportRange,
    val sessions: List<ReportSession>,
    val totalMillis: Long,
    val previousMillis: Long,
    val categories: List<CategoryReport>,
    val invalidEntryCount: Int
) {
    // Percentage change against the previous range; null when there is nothing to compare with.
    val changePercent: Double?
        get() = if (previousMillis <= 0L) null else (totalMillis.toDouble() - previousMillis) / previousMillis * 100.0
}
