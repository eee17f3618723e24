/*
 * Shows the settings screen, reads saved preferences and the reminder schedule from
 * SettingsRepository, and writes each change back to the same repository. Reminder edits go
 * through requestReminder, which on newer Android may first ask for the notification permission
 * and park the schedule in pendingReminder until the result callback saves it. The screen observes
 * two Compose state fields, reminder and notificationsAllowed.
 */
package com.drabera.acetimetracker.ui.activity

import android.Manifest
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.drabera.acetimetracker.data.repository.SettingsRepository
import com.drabera.acetimetracker.reminder.ReminderSchedule
import com.drabera.acetimetracker.reminder.ReminderScheduler
import com.drabera.acetimetracker.ui.screen.SettingsScreen
import com.drabera.acetimetracker.ui.theme.AceTimeTrackerTheme

class SettingsActivity : ComponentActivity() {

    private lateinit var settingsRepository: SettingsRepository
    /**
     * Set only in requestReminder and cleared by the launcher callback once that schedule is
     * saved.
     */
    private var pendingReminder: ReminderSchedule? = null
    /**
     * Compose state, so assigning it recomposes the screen; seeded from storage in onCreate.
     */
    private var reminder by mutableStateOf(ReminderSchedule())
    private var notificationsAllowed by mutableStateOf(true)
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. On return the parked schedule is still saved, but enabled only if the
     * permission was granted and the system switch is on, so a denial stores it disabled instead
     * of dropping the edit.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notificationsAllowed = NotificationManagerCompat.from(this).areNotificationsEnabled()
        pendingReminder?.let { saveReminder(it.copy(enabled = granted && notificationsAllowed)) }
        pendingReminder = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsRepository = SettingsRepository(this)
        reminder = settingsRepository.getReminderSchedule()
        setContent {
            AceTimeTrackerTheme {
                SettingsScreen(
                    currentTheme = settingsRepository.getTheme(),
                    notificationsEnabled = settingsRepository.isNotificationsEnabled(),
                    onBack = { finish() },
                    onThemeSelected = settingsRepository::saveTheme,
                    onNotificationsChanged = settingsRepository::saveNotificationsEnabled,
                    reminder = reminder,
                    systemNotificationsAllowed = notificationsAllowed,
                    onReminderChanged = ::requestReminder,
                    onPickReminderTime = {
                        TimePickerDialog(
                            this,
                            { _, hour, minute -> saveReminder(reminder.copy(hour = hour, minute = minute)) },
                            reminder.hour,
                            reminder.minute,
                            DateFormat.is24HourFormat(this),
                        ).show()
                    },
                    onOpenNotificationSettings = {
                        startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                        )
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reread on every return, since the user may have changed the system switch on the page
        // opened by onOpenNotificationSettings.
        notificationsAllowed = NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (::settingsRepository.isInitialized) ReminderScheduler.reschedule(this)
    }

    private fun requestReminder(schedule: ReminderSchedule) {
        // Asks only when enabling a reminder on API 33 (TIRAMISU) or later without
        // POST_NOTIFICATIONS granted; disabling, older versions or an existing grant save at once.
        if (
            schedule.enabled &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingReminder = schedule
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else saveReminder(schedule)
    }

    private fun saveReminder(schedule: ReminderSchedule) {
        settingsRepository.saveReminderSchedule(schedule)
        // Reads the schedule back instead of assigning the argument, so the UI shows what the
        // repository actually stored.
        reminder = settingsRepository.getReminderSchedule()
    }
}
