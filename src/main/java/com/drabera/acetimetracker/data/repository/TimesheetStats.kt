package com.drabera.acetimetracker.data.repository

import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.util.TimeUtils
import java.util.Calendar

/** Pure aggregations over in-memory entries. */
object TimesheetStats {

    /** Hours spent per category, highest first. */
    fun hoursByCategory(entries: List<TimesheetEntry>): Map<String, Float> =
        entries
            .groupBy { it.category }
            .mapValues { (_, list) -> TimeUtils.millisToHours(list.sumOf { it.timeSpent.coerceAtLeast(0L) }) }
            .toList()
            .sortedByDescending { it.second }
            .toMap()

    /** Total ms over entries whose startDate is on/after [date]. */
    fun millisOnOrAfter(entries: List<TimesheetEntry>, date: String): Long =
        entries
            .filter { it.startDate >= date }
            .sumOf { it.timeSpent.coerceAtLeast(0L) }

    /** Total ms logged on a single day. */
    fun millisOn(entries: List<TimesheetEntry>, date: String): Long =
        entries.filter { it.startDate == date }.sumOf { it.timeSpent.coerceAtLeast(0L) }

    /**
     * Consecutive days with at least one entry, counting back from today.
     * If today has no entry the streak starts from yesterday.
     */
    fun currentStreakDays(entries: List<TimesheetEntry>, today: String = TimeUtils.today()): Int {
        // Duplicates collapse, so several entries on one day count once. Lookups below match only
        // if startDate uses the same string format as TimeUtils.formatDate.
        val days = entries.map { it.startDate }.toSet()
        val cal = Calendar.getInstance()
        // An unparseable today gives 0 instead of throwing.
        val todayDate = TimeUtils.parseDateTime(today, "00:00") ?: return 0
        cal.time = todayDate
        if (days.contains(TimeUtils.formatDate(cal.time))) {
            // today counts
        } else {
            // Today may simply have no entry yet. With entries on the 3rd and 4th and none on the
            // 5th (today), the result is 2, not 0.
            cal.add(Calendar.DAY_OF_MONTH, -1)
        }
        var streak = 0
        // Walks back one day at a time and stops at the first day with no entry.
        while (days.contains(TimeUtils.formatDate(cal.time))) {
            streak++
            cal.add(Calendar.DAY_OF_MONTH, -1)
        }
        return streak
    }
}
