package com.drabera.acetimetracker.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.drabera.acetimetracker.data.repository.SettingsRepository
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Keeps one alarm for the next reminder of the saved schedule. The alarm is inexact
 * (setAndAllowWhileIdle), so no exact-alarm permission is needed.
 */
object ReminderScheduler {
    private const val REQUEST_CODE = 2000

    /** Sets the alarm for the next chosen day and time, or cancels it when the reminder is off. */
    fun reschedule(context: Context) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return
        // One fixed request code, so a new alarm replaces the previous one.
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            REQUEST_CODE,
            Intent(appContext, ReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val next = nextTrigger(SettingsRepository(appContext).getReminderSchedule(), ZonedDateTime.now())
        if (next == null) {
            alarmManager.cancel(pendingIntent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(), pendingIntent)
        }
    }

    /**
     * The first chosen day and time strictly after [now], in now's zone; null when the reminder
     * is off or has no days.
     */
    internal fun nextTrigger(schedule: ReminderSchedule, now: ZonedDateTime): ZonedDateTime? {
        if (!schedule.enabled || schedule.days.isEmpty()) return null
        val time = LocalTime.of(schedule.hour, schedule.minute)
        // Today's time may already have passed, so a week later on the same day is the last
        // candidate.
        for (offset in 0L..7L) {
            val date = now.toLocalDate().plusDays(offset)
            if (date.dayOfWeek !in schedule.days) continue
            val candidate = ZonedDateTime.of(date, time, now.zone)
            if (candidate.isAfter(now)) return candidate
        }
        return null
    }
}
