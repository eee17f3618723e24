/*
 * Exercises SettingsActivity under Robolectric. It covers the theme choice and how it reaches
 * other screens after an app restart, and the timer-notification switch as TimerViewModel sees it.
 * It also covers the tracking reminder: days, time, permission request, alarm and posted
 * notification. Results are read back through SettingsRepository and the shadow AlarmManager and
 * NotificationManager. The last two tests check clamping of the stored schedule and
 * ReminderScheduler.nextTrigger as plain functions.
 */
package com.drabera.acetimetracker

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.SettingsRepository
import com.drabera.acetimetracker.data.repository.ThemeState
import com.drabera.acetimetracker.reminder.ReminderReceiver
import com.drabera.acetimetracker.reminder.ReminderSchedule
import com.drabera.acetimetracker.reminder.ReminderScheduler
import com.drabera.acetimetracker.ui.activity.AboutActivity
import com.drabera.acetimetracker.ui.activity.SettingsActivity
import com.drabera.acetimetracker.ui.activity.SplashActivity
import com.drabera.acetimetracker.ui.viewmodel.TimerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.DayOfWeek.FRIDAY
import java.time.DayOfWeek.MONDAY
import java.time.DayOfWeek.THURSDAY
import java.time.DayOfWeek.TUESDAY
import java.time.DayOfWeek.WEDNESDAY
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsJobsTest {
    /**
     * The colour expected at the sampled pixel under the dark theme, as an ARGB Int.
     */
    private val DARK_BACKGROUND = 0xFF09090B.toInt()

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so every use fetches the shadow of the current system service.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Each call builds a new settings activity, taken through to resumed.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    /**
     * Samples the pixel 20 px in from the left and bottom edges of the bitmap that render returns.
     */
    private fun background(activity: Activity): Int = render(activity).let { it.getPixel(20, it.height - 20) }

    @Test
    fun userSetsDarkThemeAndTimerNotificationsOff() {
        AuthRepository().loginTestAccount { }
        val controller = open()
        val activity = controller.get()
        compose.onNodeWithText("Dark").performClick()
        compose.waitForIdle()
        screenshot(activity, "settings-dark")
        assertEquals(DARK_BACKGROUND, background(activity))
        // This tap turns timer notifications off, as the check after the restart expects.
        compose.onNodeWithText("Timer notifications").performClick()
        controller.pause().stop().destroy()
        // A restart applies the kept theme to every screen.
        ThemeState.theme = "system"
        app.onCreate()
        assertEquals(DARK_BACKGROUND, background(Robolectric.buildActivity(AboutActivity::class.java).setup().get()))
        open()
        // The new settings screen must show the kept choices: Dark selected and the switch off.
        compose.onNode(hasText("Dark") and isSelectable()).assertIsSelected()
        compose.onNodeWithText("Timer notifications").assertIsOff()

        // TimerViewModel stays silent while they are off, and notifies once they are back on.
        fun runTimer(): Boolean {
            val timer = TimerViewModel(app)
            timer.selectCategory("Development")
            timer.setRunning(true)
            idle(1_500)
            val started = shadowOf(app).nextStartedService != null
            timer.setRunning(false)
            timer.resetStopwatch()
            return started
        }
        assertFalse(runTimer())
        assertTrue(notifications.allNotifications.isEmpty())
        compose.onNodeWithText("Timer notifications").performClick()
        assertTrue(runTimer())
    }

    @Test
    fun userSetsReminderOnTwoDaysAndItsNotificationOpensTheApp() {
        // Granting the permission up front keeps the switch from asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = open().get()
        compose.onNodeWithText("Remind me to track").performClick()
        // Defaults are Monday to Friday, so tapping these three leaves Thursday and Friday, as
        // expected below.
        listOf("Mon", "Tue", "Wed").forEach { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("17:00").performClick()
        // The time picker is a platform dialog, so it is found through ShadowDialog and confirmed
        // with its positive button.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(8, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        compose.onNodeWithText("08:30").assertExists()
        screenshot(activity, "settings-reminder")
        val schedule = SettingsRepository(app).getReminderSchedule()
        assertEquals(ReminderSchedule(true, 8, 30, setOf(THURSDAY, FRIDAY)), schedule)

        val alarm = alarms.scheduledAlarms.single()
        // The alarm is set for the schedule's next trigger, counted from now.
        assertEquals(ReminderScheduler.nextTrigger(schedule, ZonedDateTime.now())!!.toInstant().toEpochMilli(), alarm.triggerAtTime)
        alarms.fireAlarm(alarm)
        idle()
        val posted = notifications.getNotification(ReminderReceiver.NOTIFICATION_ID)
        assertNotNull(posted)
        // The notification's PendingIntent opens SplashActivity.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opens.component?.className)
        // After firing, one alarm is still scheduled, for the next reminder.
        assertEquals(1, alarms.scheduledAlarms.size)

        // With notifications disabled, a further delivery to the receiver posts nothing. The
        // settings screen then offers a link to the app's notification settings.
        notifications.setNotificationsEnabled(false)
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        ReminderReceiver().onReceive(app, opens)
        assertTrue(notifications.allNotifications.isEmpty())
        val blocked = open().get()
        compose.onNodeWithText("Open notification settings").performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(blocked).nextStartedActivity.action)
    }

    @Test
    fun reminderWaitsForTheNotificationPermission() {
        // Each answer on a fresh screen: the platform takes one permission request per activity.
        fun answer(granted: Boolean) {
            val controller = open()
            compose.onNodeWithText("Remind me to track").performClick()
            val request = shadowOf(controller.get()).lastRequestedPermission
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // Robolectric does not answer the request itself, so the test delivers the result to
            // the activity directly.
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
            compose.onNodeWithText("Remind me to track").apply { if (granted) assertIsOn() else assertIsOff() }
            controller.pause().stop().destroy()
        }
        answer(false)
        // A denial leaves the reminder off with no alarm; a grant turns it on and schedules one.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        answer(true)
        assertTrue(SettingsRepository(app).getReminderSchedule().enabled)
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun storedScheduleIsClampedAndAnEmptyOneIsOff() {
        val settings = SettingsRepository(app)
        // The defaults are off, 17:00, Monday to Friday.
        assertEquals(ReminderSchedule(false, 17, 0, setOf(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY)), settings.getReminderSchedule())
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("reminder_enabled", true).putInt("reminder_hour", 30).putInt("reminder_minute", -5)
            .putStringSet("reminder_days", setOf("0", "3", "8", "x")).apply()
        // Hour 30 is clamped to 23 and minute −5 to 0. Days "0", "8" and "x" are dropped, and "3"
        // becomes Wednesday.
        assertEquals(ReminderSchedule(true, 23, 0, setOf(WEDNESDAY)), settings.getReminderSchedule())

        settings.saveReminderSchedule(ReminderSchedule(true, 9, 0, setOf(MONDAY)))
        assertEquals(1, alarms.scheduledAlarms.size)
        // A schedule with no days is saved as off, and its alarm is removed.
        settings.saveReminderSchedule(ReminderSchedule(true, 9, 0, emptySet()))
        assertFalse(settings.getReminderSchedule().enabled)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun nextTriggerIsTheNextChosenDayAndTime() {
        // Monday 2024-06-03, 10:00
        val now = ZonedDateTime.of(2024, 6, 3, 10, 0, 0, 0, ZoneId.of("Europe/Paris"))
        // Builds an enabled schedule at the given hour, on the hour, and asks for the next trigger
        // after now.
        fun next(hour: Int, vararg days: java.time.DayOfWeek) =
            ReminderScheduler.nextTrigger(ReminderSchedule(true, hour, 0, days.toSet()), now)
        // 09:00 has already passed on Monday, so the first chosen day is Wednesday, two days on.
        assertEquals(now.withDayOfMonth(5).withHour(9), next(9, WEDNESDAY, FRIDAY))
        // 17:00 is still ahead today, so the trigger is today.
        assertEquals(now.withHour(17), next(17, MONDAY, FRIDAY))
        // With every day chosen and 09:00 already passed, the trigger is tomorrow.
        assertEquals(now.withDayOfMonth(4).withHour(9), next(9, *java.time.DayOfWeek.values()))
        // A trigger exactly at now does not count, so the next one is the following Monday at
        // 10:00.
        assertEquals(now.withDayOfMonth(10), next(10, MONDAY))
        // A disabled schedule, or one with no days, has no trigger.
        assertNull(ReminderScheduler.nextTrigger(ReminderSchedule(false, 9, 0, setOf(MONDAY)), now))
        assertNull(ReminderScheduler.nextTrigger(ReminderSchedule(true, 9, 0, emptySet()), now))
    }
}
