/*
 * Checks the timer end to end. A UI test runs the stopwatch, drives it through the foreground
 * service's notification actions, restarts the activity to restore the paused draft, and saves
 * that draft into the timesheet. The other tests build TimerViewModel directly with a Saver that
 * records every save and answers synchronously. These tests cover validation messages, retries
 * that reuse an entry id, pomodoro phases and rounds, and draft handling. Draft handling means
 * restoring a draft, taking over as its only writer, discarding a malformed draft, and storing
 * nothing while signed out. Every test starts signed in to the demo account, and time moves only
 * through idle().
 */
package com.drabera.acetimetracker

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.service.TimerForegroundService
import com.drabera.acetimetracker.ui.activity.MainActivity
import com.drabera.acetimetracker.ui.screen.PomodoroPhase
import com.drabera.acetimetracker.ui.screen.TimerMode
import com.drabera.acetimetracker.ui.viewmodel.TimerViewModel
import com.drabera.acetimetracker.util.Resource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TimerTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The application context; it is used both for the view models and for reading started
     * services and posted notifications.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Every test starts as the demo account, so AuthRepository.TEST_USER_ID is the user the saves
     * are filed under.
     */
    @Before
    fun signIn() = AuthRepository().loginTestAccount {}



    /**
     * Picks the bottom-bar tab, the node that has "Reports" as a sibling. The drawer has rows with
     * the same names.
     */
    private fun tab(name: String) = compose.onNode(hasText(name) and hasAnySibling(hasText("Reports"))).performClick()

    /**
     * Expects exactly one action on the notification and returns the intent stored in that
     * action's PendingIntent.
     */
    private fun actionIntent(notification: Notification): Intent =
        shadowOf(notification.actions.single().actionIntent).savedIntent

    @Test
    fun stopwatchNotificationDraftAndSave() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        tab("Timer")
        compose.waitText("Design")
        compose.onNodeWithText("Pomodoro").performClick()
        // With this preset the focus countdown shows 50:00; skipping to the break then shows
        // 10:00.
        compose.onNodeWithText("50 min focus · 10 break").performClick()
        compose.onNodeWithText("50:00").assertExists()
        compose.onNodeWithContentDescription("Skip to break").performClick()
        compose.onNodeWithText("10:00").assertExists()
        compose.onNodeWithText("Stopwatch").performClick()
        compose.onNodeWithText("Design").performClick()
        compose.onNodeWithContentDescription("Start").performClick()
        // After 90.5 s of looper time the notification text shows 00:01:30, so the half second is
        // dropped.
        idle(90_500)

        // The running notification's Pause reaches MainActivity and pauses the timer.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .last { it.action == TimerForegroundService.ACTION_START_OR_UPDATE }
        // The service is built from that intent and onStartCommand is run, so it posts its
        // foreground notification.
        val service = Robolectric.buildService(TimerForegroundService::class.java, started).create().startCommand(0, 1).get()
        val running = shadowOf(service).lastForegroundNotification
        assertEquals("00:01:30  •  Design", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val pause = actionIntent(running)
        assertEquals("Timer", pause.getStringExtra("open_tab"))
        assertEquals("pause", pause.getStringExtra("timer_action"))
        tab("Today")
        // The activity is delivered the pause intent while the Today tab is showing. The
        // assertions that follow find the Timer content, so open_tab switches tabs as well as
        // pausing.
        first.newIntent(pause)
        compose.onNodeWithText("00:01:30").assertExists()
        compose.onNodeWithContentDescription("Start").assertExists()

        // The paused notification's Resume starts it again.
        val paused = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val resume = actionIntent(paused)
        assertEquals("resume", resume.getStringExtra("timer_action"))
        first.newIntent(resume)
        // Back while the timer runs asks first. "Keep timing" leaves it running, and "Pause and
        // leave" pauses it and lands on Today, where "Day streak" shows.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Pause and leave?").assertExists()
        compose.onNodeWithText("Keep timing").performClick()
        compose.onNodeWithContentDescription("Pause").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Pause and leave").performClick()
        compose.onNodeWithText("Day streak").assertExists()
        tab("Timer")
        compose.onNodeWithContentDescription("Start").assertExists()

        // A restart restores the paused draft; saving it lands in the timesheet and today's total.
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        tab("Timer")
        compose.waitText("Paused draft restored. Resume or save when ready.")
        // 90.5 s is 1.508 minutes, and the label says 1m, not 2m, so the minutes are cut down
        // rather than rounded.
        compose.onNodeWithText("Save 1m to Design").performClick()
        compose.waitText("Saved 1m to Design")
        screenshot(second.get(), "timer-saved")
        tab("Today")
        // Today's total now includes the saved minute, giving 2h 1m.
        compose.waitText("2h 1m")
        tab("Timesheet")
        compose.waitText("Stopwatch session")
    }

    /**
     * Stands in for the repository's save. It records each (user, entry) pair and calls back at
     * once with whatever reply holds at that moment.
     */
    private class Saver {
        val calls = mutableListOf<Pair<String, TimesheetEntry>>()
        var reply: Resource<Unit> = Resource.Success(Unit)
        val save: (String, TimesheetEntry, (Resource<Unit>) -> Unit) -> Unit = { user, entry, done ->
            calls += user to entry
            done(reply)
        }
    }

    /**
     * Polls up to 200 times, sleeping 10 ms and running the looper while isSaving is set. It then
     * requires the save to have finished and exactly one new call to have reached the saver.
     */
    private fun TimerViewModel.saveAndWait(saver: Saver) {
        val before = saver.calls.size
        saveSession()
        repeat(200) { if (isSaving) { Thread.sleep(10); idle() } }
        assertFalse(isSaving)
        assertEquals(before + 1, saver.calls.size)
    }

    @Test
    fun stopwatchSaveRetryAndOwnerGuard() {
        val saver = Saver()
        val vm = TimerViewModel(app, saver.save)
        // Validation order: a missing category is reported before an empty session.
        vm.saveSession()
        assertEquals("Choose a category first", vm.message)
        vm.selectCategory("Work")
        vm.saveSession()
        assertEquals("Nothing to save yet. Start the timer first.", vm.message)

        // 2.5 s running, a pause, then 88 s more gives 90_500 ms; paused time is not counted.
        vm.toggleStopwatch(); idle(2_500); vm.toggleStopwatch()
        vm.toggleStopwatch(); idle(88_000)
        // A failed save keeps the elapsed time and leaves the stopwatch stopped, so the session
        // can be retried.
        saver.reply = Resource.Error("Offline")
        vm.saveAndWait(saver)
        assertEquals("Offline", vm.message)
        assertEquals(90_500L, vm.stopwatchElapsedMs)
        assertFalse(vm.isStopwatchRunning)
        saver.reply = Resource.Success(Unit)
        vm.saveAndWait(saver)
        val (user, entry) = saver.calls.last()
        assertEquals(AuthRepository.TEST_USER_ID, user)
        // The retry reuses the failed attempt's entry id, so a retry cannot create a second entry.
        assertEquals(saver.calls.first().second.id, entry.id)
        assertEquals(90_500L, entry.timeSpent)
        assertEquals("Work", entry.category)
        assertEquals("Stopwatch session", entry.description)
        assertEquals("Saved 1m to Work", vm.message)
        // Only a successful save clears the elapsed time.
        assertEquals(0L, vm.stopwatchElapsedMs)
        vm.toggleStopwatch(); idle(5_000)
        vm.saveAndWait(saver)
        // A new session after a successful save gets a new id.
        assertNotEquals(entry.id, saver.calls.last().second.id)

        // Another account signed in: the timer neither starts nor saves.
        AuthRepository().logout()
        vm.setRunning(true)
        assertFalse(vm.isStopwatchRunning)
        vm.saveSession()
        assertEquals("Sign in again before saving this session", vm.message)
    }

    @Test
    fun pomodoroPhasesRoundsAndSave() {
        val saver = Saver()
        val vm = TimerViewModel(app, saver.save)
        vm.changeMode(TimerMode.POMODORO)
        vm.selectCategory("Study")
        // The first preset gives a 25-minute focus. After the second preset, a focus round ends
        // within 61 s, logging 60_000 ms and starting a 120_000 ms break.
        vm.selectPomodoroPreset(0, 5)
        assertEquals(25, vm.pomodoroFocusMinutes)
        vm.selectPomodoroPreset(1, 2)
        vm.setRunning(true)
        idle(61_000)
        // The end of a phase stops the countdown until the user starts the next phase.
        assertFalse(vm.isPomodoroRunning)
        assertEquals(PomodoroPhase.BREAK, vm.pomodoroPhase)
        assertEquals(1, vm.pomodoroRoundsCompleted)
        assertEquals(60_000L, vm.pomodoroFocusLoggedMs)
        assertEquals(120_000L, vm.pomodoroRemainingMs)
        assertEquals("Focus round complete. Take a 2-minute break.", vm.message)

        // 125 s outlasts the 120 s break, so the phase returns to FOCUS, and the logged focus time
        // does not grow during a break.
        vm.togglePomodoro(); idle(125_000)
        assertEquals(PomodoroPhase.FOCUS, vm.pomodoroPhase)
        assertEquals(60_000L, vm.pomodoroFocusLoggedMs)
        assertEquals("Break's over. Ready for round 2?", vm.message)

        // Skipping after 30 s of focus still logs those 30 s, and the saved total becomes 60_000 +
        // 30_000 = 90_000 ms.
        vm.togglePomodoro(); idle(30_000)
        vm.skipPomodoroPhase()
        assertEquals(PomodoroPhase.BREAK, vm.pomodoroPhase)
        assertEquals(120_000L, vm.pomodoroRemainingMs)
        vm.saveAndWait(saver)
        val entry = saver.calls.single().second
        assertEquals(90_000L, entry.timeSpent)
        assertEquals("Focus session (1 rounds)", entry.description)
        // A save clears both the logged focus time and the round count.
        assertEquals(0L, vm.pomodoroFocusLoggedMs)
        assertEquals(0, vm.pomodoroRoundsCompleted)
    }

    @Test
    fun draftRestoreWriterTokenAndSignedOut() {
        // No saver is passed here, so these models use the constructor's default save.
        val old = TimerViewModel(app)
        old.changeMode(TimerMode.POMODORO)
        old.togglePomodoro(); idle(10_000)
        // Pausing writes the draft that the next model reads. That model shows a 25-minute focus
        // of 1_500_000 ms minus the 10_000 ms logged, which is 1_490_000 ms left.
        old.pauseAll()
        val current = TimerViewModel(app)
        assertEquals(TimerMode.POMODORO, current.mode)
        assertEquals(10_000L, current.pomodoroFocusLoggedMs)
        assertEquals(1_490_000L, current.pomodoroRemainingMs)
        assertEquals("Paused draft restored. Resume or save when ready.", current.message)
        // The newest model takes over the draft. The older model's later change, "Stale", is not
        // saved, and a third model reads "Work".
        current.selectCategory("Work")
        old.selectCategory("Stale")
        assertEquals("Work", TimerViewModel(app).selectedCategory)

        // Drafts are JSON strings in this preferences file, keyed by user id.
        val drafts = app.getSharedPreferences("timer_drafts", Context.MODE_PRIVATE)
        // A draft holding only a phase cannot be restored. The model falls back to stopwatch mode
        // and removes the stored key.
        drafts.edit().putString(AuthRepository.TEST_USER_ID, """{"phase":"FOCUS"}""").commit()
        val fresh = TimerViewModel(app)
        assertEquals(TimerMode.STOPWATCH, fresh.mode)
        assertNull(drafts.getString(AuthRepository.TEST_USER_ID, null))

        AuthRepository().logout()
        val signedOut = TimerViewModel(app)
        // While signed out, nothing starts, and changing the category must not store a draft under
        // an empty user key.
        signedOut.setRunning(true)
        assertFalse(signedOut.isAnyRunning)
        signedOut.selectCategory("Nobody")
        assertTrue(drafts.all.keys.none { it.isEmpty() })
    }
}
