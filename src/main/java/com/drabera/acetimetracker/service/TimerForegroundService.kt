/*
 * Keeps a running timer visible as a foreground-service notification and lets callers show, pause
 * or remove it through the companion object. startOrUpdate with isRunning true cancels any paused
 * notification and sends ACTION_START_OR_UPDATE to the service, which builds a notification and
 * calls startForeground. With isRunning false it goes to showPaused instead, which stops the
 * service and posts a separate, dismissable notification under its own id. Both notifications
 * share one low-importance channel and open MainActivity on the Timer tab. Their Pause or Resume
 * button passes the requested action to MainActivity as an extra, and stop removes the service and
 * both ids.
 */
package com.drabera.acetimetracker.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.drabera.acetimetracker.R
import com.drabera.acetimetracker.ui.activity.MainActivity

class TimerForegroundService : Service() {

    /**
     * Binding is not supported, so clients can only drive the service through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before the first onStartCommand, so the channel exists before
        // startForeground posts to it.
        createNotificationChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_OR_UPDATE -> {
                // When an extra is missing, "Focus Session" is used, and buildNotification then
                // shows only the time.
                val categoryName = intent.getStringExtra(EXTRA_CATEGORY_NAME) ?: "Focus Session"
                val timeText = intent.getStringExtra(EXTRA_TIME_TEXT) ?: "00:00:00"
                val modeText = intent.getStringExtra(EXTRA_SESSION_MODE) ?: "Timer"
                val notification = buildNotification(this, categoryName, timeText, modeText, isRunning = true)

                // On API 34 and up the special-use type is passed explicitly; older releases use
                // the two-argument overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
            }

            ACTION_STOP -> {
                // Removes the notification together with the foreground state before the service
                // stops itself.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }

        // The system does not recreate the service after killing it; the notification returns only
        // with the next startOrUpdate.
        return START_NOT_STICKY
    }

    companion object {
        const val CHANNEL_ID = "acetimetracker_timer_channel"
        const val NOTIFICATION_ID = 1001
        /**
         * A separate id lets the paused notification outlive the stopped service.
         */
        private const val PAUSED_NOTIFICATION_ID = 1002

        const val ACTION_START_OR_UPDATE = "com.drabera.acetimetracker.service.START_OR_UPDATE"
        const val ACTION_STOP = "com.drabera.acetimetracker.service.STOP"

        const val EXTRA_CATEGORY_NAME = "extra_category_name"
        const val EXTRA_TIME_TEXT = "extra_time_text"
        const val EXTRA_SESSION_MODE = "extra_session_mode"

        const val EXTRA_TIMER_ACTION = "timer_action"

        fun startOrUpdate(
            context: Context,
            categoryName: String,
            timeText: String,
            modeText: String,
            isRunning: Boolean = true
        ) {
            if (!isRunning) {
                showPaused(context, categoryName, timeText, modeText)
                return
            }

            // Clears the paused card first, so it is never shown beside the running one.
            NotificationManagerCompat.from(context).cancel(PAUSED_NOTIFICATION_ID)
            val intent = Intent(context, TimerForegroundService::class.java).apply {
                action = ACTION_START_OR_UPDATE
                putExtra(EXTRA_CATEGORY_NAME, categoryName)
                putExtra(EXTRA_TIME_TEXT, timeText)
                putExtra(EXTRA_SESSION_MODE, modeText)
            }

            // Any exception from starting the service is swallowed, and no notification appears
            // for that call.
            try {
                context.startForegroundService(intent)
            } catch (_: Exception) {
            }
        }

        fun showPaused(context: Context, categoryName: String, timeText: String, modeText: String) {
            // Stopping the foreground service takes its running notification down before the
            // paused one is posted.
            context.stopService(Intent(context, TimerForegroundService::class.java))
            // The service's onCreate may never have run here, so the channel is created on this
            // path too.
            createNotificationChannel(context)

            // When notifications are off, nothing is posted; the catch covers a denied
            // notification permission.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return

            try {
                NotificationManagerCompat.from(context).notify(
                    PAUSED_NOTIFICATION_ID,
                    buildNotification(context, categoryName, timeText, modeText, isRunning = false)
                )
            } catch (_: SecurityException) {
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TimerForegroundService::class.java))
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            NotificationManagerCompat.from(context).cancel(PAUSED_NOTIFICATION_ID)
        }

        private fun activityIntent(context: Context, timerAction: String? = null): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top instead of
                // stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("open_tab", "Timer")
                if (timerAction != null) putExtra(EXTRA_TIMER_ACTION, timerAction)
            }

            // The intents differ only in extras, so equal request codes would make them one
            // PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the button's "pause" extra.
            val requestCode = when (timerAction) {
                "pause" -> 1003
                "resume" -> 1004
                else -> 1000
            }

            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * For mode "Timer" while paused, the title reads "AceTimeTracker • Timer paused", and
         * category "Work" gives text "00:12:30  •  Work". Only a running notification is ongoing,
         * so the paused one can be swiped away.
         */
        private fun buildNotification(
            context: Context,
            categoryName: String,
            timeText: String,
            mode: String,
            isRunning: Boolean
        ): Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("AceTimeTracker • $mode${if (isRunning) "" else " paused"}")
            .setContentText(
                if (categoryName.isBlank() || categoryName == "Focus Session") timeText
                else "$timeText  •  $categoryName"
            )
            .setSmallIcon(R.drawable.ic_ace_notification)
            .setContentIntent(activityIntent(context))
            .addAction(
                0,
                if (isRunning) "Pause" else "Resume",
                activityIntent(context, if (isRunning) "pause" else "resume")
            )
            .setOngoing(isRunning)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        /**
         * Returns without a channel if the manager is unavailable; a repeated call with the same
         * id creates no second channel.
         */
        private fun createNotificationChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Active timer",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Timer status with pause and resume controls"
                    setShowBadge(false)
                }
            )
        }
    }
}
