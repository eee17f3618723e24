/*
 * Reads and writes app settings in one shared preferences file: the theme, a notifications flag
 * and a reminder schedule. Saving the theme also sets ThemeState, so the UI that observes it
 * updates at once. Saving a reminder schedule then calls ReminderScheduler to reschedule.
 */
package com.drabera.acetimetracker.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.drabera.acetimetracker.reminder.ReminderSchedule
import com.drabera.acetimetracker.reminder.ReminderScheduler
import java.time.DayOfWeek

class SettingsRepository(context: Context) {
    private val appContext = context.applicationContext
    private val sharedPreferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getTheme(): String {
        return sharedPreferences.getString(KEY_THEME, THEME_SYSTEM) ?: THEME_SYSTEM
    }

    fun saveTheme(theme: String) {
        sharedPreferences.edit().putString(KEY_THEME, theme).apply()
        ThemeState.theme = theme
    }

    fun isNotificationsEnabled(): Boolean {
        return sharedPreferences.getBoolean(KEY_NOTIFICATIONS, true)
    }

    fun saveNotificationsEnabled(enabled: Boolean) {
        sharedPreferences.edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply()
    }

    /**
     * Stored values are clamped when read: hour to 0..23 and minute to 0..59. Day strings that
     * don't parse, or that fall outside 1..7, are dropped, and DayOfWeek.of(1) is MONDAY. If no
     * set is stored, the days default to "1".."5", Monday to Friday.
     */
    fun getReminderSchedule() = ReminderSchedule(
        enabled = sharedPreferences.getBoolean("reminder_enabled", false),
        hour = sharedPreferences.getInt("reminder_hour", 17).coerceIn(0, 23),
        minute = sharedPreferences.getInt("reminder_minute", 0).coerceIn(0, 59),
        days = sharedPreferences.getStringSet("reminder_days", setOf("1", "2", "3", "4", "5"))
            .orEmpty()
            .mapNotNull(String::toIntOrNull)
            .filter { it in 1..7 }
            .map(DayOfWeek::of)
            .toSet()
    )

    fun saveReminderSchedule(schedule: ReminderSchedule) {
        val days = schedule.days
        // enabled is stored as false when no day is chosen, so a schedule with an empty day set
        // reads back as disabled. Days are stored as ISO day-number strings, which is the form
        // getReminderSchedule parses.
        sharedPreferences.edit()
            .putBoolean("reminder_enabled", schedule.enabled && days.isNotEmpty())
            .putInt("reminder_hour", schedule.hour)
            .putInt("reminder_minute", schedule.minute)
            .putStringSet("reminder_days", days.map { it.value.toString() }.toSet())
            .apply()
        ReminderScheduler.reschedule(appContext)
    }

    /**
     * Sets ThemeState only and writes nothing to preferences. With no argument it uses the stored
     * theme.
     */
    fun applyTheme(theme: String = getTheme()) {
        ThemeState.theme = theme
    }

    companion object {
        private const val PREFS_NAME = "app_settings"
        private const val KEY_THEME = "theme"
        private const val KEY_NOTIFICATIONS = "notifications"
        const val THEME_SYSTEM = "system"
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"
    }
}
