package com.drabera.acetimetracker.reminder

import java.time.DayOfWeek

/**
 * The daily reminder as SettingsRepository stores it. The defaults match the stored defaults:
 * off, at 17:00, on Monday to Friday.
 */
data class ReminderSchedule(
    val enabled: Boolean = false,
    val hour: Int = 17,
    val minute: Int = 0,
    val days: Set<DayOfWeek> = setOf(
        DayOfWeek.MONDAY,
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY,
    ),
)
