package com.drabera.acetimetracker.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.SettingsRepository
import com.drabera.acetimetracker.data.repository.TimesheetRepository
import com.drabera.acetimetracker.service.TimerForegroundService
import com.drabera.acetimetracker.ui.screen.PomodoroPhase
import com.drabera.acetimetracker.ui.screen.TimerMode
import com.drabera.acetimetracker.util.Resource
import com.drabera.acetimetracker.util.TimeUtils
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Backs the full-screen Timer with two modes, both anchored to
 * [SystemClock.elapsedRealtime] so the display never drifts when the system
 * clock changes. A paused draft is kept in shared preferences so it can be
 * restored later:
 *
 * - **Stopwatch** — a count-up from zero. Pauseable; its elapsed time is saved
 *   as one timesheet entry via [TimesheetRepository.saveTimesheetEntry] unless
 *   another saver is supplied.
 * - **Pomodoro** — a focus/break cycle, 25/5 by default. Breaks never count
 *   toward logged time, so a session saves only the accumulated focus rounds.
 *
 * The running state is mirrored into [TimerForegroundService] so progress stays
 * visible in the notification shade while the app is backgrounded.
 */
class TimerViewModel @JvmOverloads constructor(
    application: Application,
    private val entrySaver: ((String, TimesheetEntry, (Resource<Unit>) -> Unit) -> Unit)? = null
) : AndroidViewModel(application) {
    private val timesheetRepository = TimesheetRepository()
    private val authRepository = AuthRepository()
    private val settingsRepository = SettingsRepository(application)

    /**
     * Captured once. When empty, drafts are neither written nor restored, and timers cannot start
     * or save.
     */
    private val ownerId = authRepository.getCurrentUserId()
    private val drafts = application.getSharedPreferences("timer_drafts", Context.MODE_PRIVATE)
    private val draftWriter = UUID.randomUUID().toString()

    var mode by mutableStateOf(TimerMode.STOPWATCH)
        private set

    /** Category the saved entry is attributed to. Empty until the user picks one. */
    var selectedCategory by mutableStateOf("")
        private set

    var isSaving by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    // region Stopwatch state

    var isStopwatchRunning by mutableStateOf(false)
        private set
    var stopwatchElapsedMs by mutableLongStateOf(0L)
        private set

    /** Accumulated elapsed time folded in from every completed run segment. */
    private var stopwatchBaseMs = 0L

    /** `elapsedRealtime` captured when the current run segment started. */
    private var stopwatchAnchor = 0L

    /** Wall time the first run segment of this session started, for the entry start time. */
    private var stopwatchSessionStart: Date? = null

    // endregion

    // region Pomodoro state

    var isPomodoroRunning by mutableStateOf(false)
        private set
    var pomodoroPhase by mutableStateOf(PomodoroPhase.FOCUS)
        private set
    var pomodoroFocusMinutes by mutableIntStateOf(25)
        private set
    var pomodoroBreakMinutes by mutableIntStateOf(5)
        private set
    var pomodoroTotalDurationMs by mutableLongStateOf(25 * 60 * 1000L)
        private set
    var pomodoroRemainingMs by mutableLongStateOf(25 * 60 * 1000L)
        private set
    var pomodoroRoundsCompleted by mutableIntStateOf(0)
        private set

    /** Accumulated focus-only time; breaks never count toward logged time. */
    var pomodoroFocusLoggedMs by mutableLongStateOf(0L)
        private set

    private var pomodoroAnchor = 0L
    private var pomodoroSessionStart: Date? = null

    // endregion

    private var tickerJob: Job? = null
    private var lastNotifiedSecond = -1L

    /** Entry ids are kept until a save succeeds, so a retried save reuses the same id. */
    private var stopwatchEntryId = UUID.randomUUID().toString()
    private var pomodoroEntryId = UUID.randomUUID().toString()

    init {
        if (ownerId.isNotEmpty()) {
            // Registers this instance as the only draft writer for the user. A later instance
            // overwrites the token, and from then on an earlier instance's persistDraft does
            // nothing, so it cannot clobber a newer draft.
            drafts.edit().putString("writer:$ownerId", draftWriter).apply()
        }
        restoreDraft()
    }

    val isAnyRunning: Boolean get() = isStopwatchRunning || isPomodoroRunning

    /** Elapsed time logged by the active mode, the basis for the save button. */
    val unsavedMs: Long
        get() = if (mode == TimerMode.STOPWATCH) stopwatchElapsedMs else pomodoroFocusLoggedMs

    /** Starts or pauses the mode currently shown. */
    fun setRunning(running: Boolean) {
        // Refuses to start or pause when the signed-in user differs from the one captured at
        // construction, so time is never run under another account's draft.
        if (isSaving || ownerId.isEmpty() || authRepository.getCurrentUserId() != ownerId) {
            return
        }
        if (mode == TimerMode.STOPWATCH) {
            if (running != isStopwatchRunning) toggleStopwatch()
        } else if (running != isPomodoroRunning) {
            togglePomodoro()
        }
    }

    /** Pauses both timers and saves the draft. */
    fun pauseAll() {
        pauseStopwatch()
        pausePomodoro()
        persistDraft()
    }

    /** Starts a stopwatch for another category, only when no session is active or unsaved. */
    fun trackAgain(category: String) {
        // Refuses while anything is running or unsaved, so starting a new category never discards
        // logged time.
        if (isSaving || isAnyRunning || stopwatchElapsedMs > 0L || pomodoroFocusLoggedMs > 0L) {
            message = "Save or reset the current session before tracking another"
            return
        }
        changeMode(TimerMode.STOPWATCH)
        selectCategory(category)
        // This may do nothing when the signed-in user no longer matches ownerId.
        setRunning(true)
    }

    /** Updates the target category and immediately makes it restorable after process death. */
    fun selectCategory(name: String) {
        if (isSaving) return
        selectedCategory = name
        persistDraft()
    }

    fun changeMode(newMode: TimerMode) {
        if (isSaving || mode == newMode) return
        pauseStopwatch()
        pausePomodoro()
        mode = newMode
        persistDraft()
    }

    fun consumeMessage() {
        message = null
    }

    // region Stopwatch controls

    fun toggleStopwatch() {
        if (isSaving) return
        if (isStopwatchRunning) pauseStopwatch() else startStopwatch()
    }

    private fun startStopwatch() {
        if (stopwatchSessionStart == null) stopwatchSessionStart = Date()
        stopwatchAnchor = SystemClock.elapsedRealtime()
        isStopwatchRunning = true
        ensureTicker()
    }

    private fun pauseStopwatch() {
        if (!isStopwatchRunning) return
        stopwatchBaseMs += SystemClock.elapsedRealtime() - stopwatchAnchor
        stopwatchElapsedMs = stopwatchBaseMs
        isStopwatchRunning = false
        onTimerStopped()
    }

    /** Clears the stopwatch after (or instead of) a save. */
    fun resetStopwatch() {
        if (isSaving) return
        pauseStopwatch()
        stopwatchBaseMs = 0L
        stopwatchElapsedMs = 0L
        stopwatchSessionStart = null
        // A new id means the next session saves as a separate entry instead of replacing this one.
        stopwatchEntryId = UUID.randomUUID().toString()
        TimerForegroundService.stop(getApplication())
        persistDraft()
    }

    // endregion

    // region Pomodoro controls

    fun togglePomodoro() {
        if (isSaving) return
        if (isPomodoroRunning) pausePomodoro() else startPomodoro()
    }

    private fun startPomodoro() {
        // The session start is stamped only when a focus phase begins. Break time is never logged,
        // so starting on a break leaves it unset.
        if (pomodoroSessionStart == null && pomodoroPhase == PomodoroPhase.FOCUS) {
            pomodoroSessionStart = Date()
        }
        pomodoroAnchor = SystemClock.elapsedRealtime()
        isPomodoroRunning = true
        ensureTicker()
    }

    private fun pausePomodoro() {
        if (!isPomodoroRunning) return
        advancePomodoro()
        isPomodoroRunning = false
        onTimerStopped()
    }

    fun resetPomodoro() {
        if (isSaving) return
        pausePomodoro()
        pomodoroRemainingMs = pomodoroTotalDurationMs
        // With unsaved focus time, the paused notification from onTimerStopped is left in place.
        if (unsavedMs <= 0L) TimerForegroundService.stop(getApplication())
        persistDraft()
    }

    /** Adopts the given focus/break durations and starts a fresh focus phase. */
    fun selectPomodoroPreset(focusMinutes: Int, breakMinutes: Int) {
        if (isSaving || focusMinutes !in 1..180 || breakMinutes !in 1..60) return
        pausePomodoro()
        pomodoroFocusMinutes = focusMinutes
        pomodoroBreakMinutes = breakMinutes
        setPhase(PomodoroPhase.FOCUS)
    }

    /** Skips to the other phase. */
    fun skipPomodoroPhase() {
        if (isSaving) return
        pausePomodoro()
        setPhase(
            if (pomodoroPhase == PomodoroPhase.FOCUS) PomodoroPhase.BREAK else PomodoroPhase.FOCUS
        )
    }

    private fun setPhase(phase: PomodoroPhase) {
        pomodoroPhase = phase
        // For example, 25 minutes gives 1,500,000 ms.
        pomodoroTotalDurationMs =
            (if (phase == PomodoroPhase.FOCUS) pomodoroFocusMinutes else pomodoroBreakMinutes) * 60_000L
        pomodoroRemainingMs = pomodoroTotalDurationMs
        // The service is stopped only when nothing is unsaved, so a paused notification survives a
        // phase change.
        if (unsavedMs <= 0L) TimerForegroundService.stop(getApplication())
        persistDraft()
    }

    // endregion

    /** Folds elapsed time into the running pomodoro phase, clamped to its duration. */
    private fun advancePomodoro() {
        val now = SystemClock.elapsedRealtime()
        // Never credits more than the phase has left. With 3,000 ms remaining and a tick arriving
        // 5,000 ms after the anchor, only 3,000 ms is logged and remaining becomes 0.
        val delta = (now - pomodoroAnchor).coerceAtMost(pomodoroRemainingMs)
        // Moving the anchor each call lets advancePomodoro run on every tick and on pause without
        // counting the same interval twice.
        pomodoroAnchor = now
        if (pomodoroPhase == PomodoroPhase.FOCUS) pomodoroFocusLoggedMs += delta
        pomodoroRemainingMs = (pomodoroRemainingMs - delta).coerceAtLeast(0L)
    }

    /** Completes the active phase exactly once and enters the next state without running. */
    private fun onPomodoroPhaseFinished() {
        isPomodoroRunning = false
        onTimerStopped()

        if (pomodoroPhase == PomodoroPhase.FOCUS) {
            // Rounds are counted before switching to the break, so the break message and the next
            // round number use the new count.
            pomodoroRoundsCompleted += 1
            setPhase(PomodoroPhase.BREAK)
            message = "Focus round complete. Take a $pomodoroBreakMinutes-minute break."
        } else {
            setPhase(PomodoroPhase.FOCUS)
            message = "Break's over. Ready for round ${pomodoroRoundsCompleted + 1}?"
        }
    }

    private fun ensureTicker() {
        // Prevents a second loop, which would tick and notify twice per interval.
        if (tickerJob?.isActive == true) return
        tickerJob = viewModelScope.launch {
            // The loop ends once neither timer runs; ensureTicker starts a new one on the next
            // start.
            while (isActive && isAnyRunning) {
                tick()
                delay(200)
            }
        }
    }

    private fun tick() {
        if (isStopwatchRunning) {
            // Recomputed from the anchor instead of adding 200 ms per tick, so delayed ticks cause
            // no drift.
            stopwatchElapsedMs = stopwatchBaseMs + (SystemClock.elapsedRealtime() - stopwatchAnchor)
            val second = stopwatchElapsedMs / 1000L
            notifyIfSecondChanged(second, TimeUtils.formatDuration(stopwatchElapsedMs), "Stopwatch")
        }
        if (isPomodoroRunning) {
            advancePomodoro()
            // Integer division floors, so 1,499,400 ms shows as 1,499 s, "24:59".
            val totalSeconds = pomodoroRemainingMs / 1000L
            val text = String.format(
                Locale.US,
                "%02d:%02d",
                totalSeconds / 60L,
                totalSeconds % 60L
            )
            val label = if (pomodoroPhase == PomodoroPhase.FOCUS) "Focus" else "Break"
            notifyIfSecondChanged(totalSeconds, text, label)
            // Checked after notifying so the shade shows 00:00 before the phase switches. Once the
            // pomodoro stops, the ticker loop ends unless the stopwatch is still running.
            if (pomodoroRemainingMs <= 0L) onPomodoroPhaseFinished()
        }
    }

    /** Keeps the shade notification fresh without waking up for every 200 ms tick. */
    private fun notifyIfSecondChanged(second: Long, timeText: String, modeText: String) {
        if (second == lastNotifiedSecond) return
        lastNotifiedSecond = second
        // The draft is written at most once per displayed second, so a restored draft lags by
        // about a second.
        persistDraft()
        // Respect the notifications setting; keep the ticker running, just silent.
        if (!settingsRepository.isNotificationsEnabled()) return
        TimerForegroundService.startOrUpdate(
            getApplication(), selectedCategory, timeText, modeText
        )
    }

    private fun onTimerStopped() {
        // Forgetting the last second makes the next run notify and persist on its first tick, even
        // if it lands on the same second.
        lastNotifiedSecond = -1L
        if (!isAnyRunning) {
            tickerJob?.cancel()
            tickerJob = null
            TimerForegroundService.stop(getApplication())
            // Show a paused notification while the session still has unsaved elapsed time.
            if (unsavedMs > 0L && settingsRepository.isNotificationsEnabled()) {
                TimerForegroundService.showPaused(
                    getApplication(), selectedCategory, TimeUtils.formatDuration(unsavedMs),
                    if (mode == TimerMode.STOPWATCH) "Stopwatch" else "Focus"
                )
            }
        }
        persistDraft()
    }

    // region Save

    /**
     * Saves the active mode's elapsed time as one entry under [selectedCategory].
     * Both modes write through the same path, so a stopwatch run and a pomodoro
     * session land in the timesheet interchangeably.
     */
    fun saveSession() {
        if (isSaving) return
        if (ownerId.isEmpty() || authRepository.getCurrentUserId() != ownerId) {
            message = "Sign in again before saving this session"
            return
        }
        if (selectedCategory.isBlank()) {
            message = "Choose a category first"
            return
        }

        val isStopwatch = mode == TimerMode.STOPWATCH
        if (isStopwatch) pauseStopwatch() else pausePomodoro()

        val durationMs = if (isStopwatch) stopwatchElapsedMs else pomodoroFocusLoggedMs
        // Anything under one second is treated as nothing to save.
        if (durationMs < 1_000L) {
            message = "Nothing to save yet. Start the timer first."
            return
        }

        val end = Date()
        // Without a recorded start, the start is derived from the duration. For example, an end of
        // 10:00:00 and 90,000 ms give 09:58:30.
        val start = (if (isStopwatch) stopwatchSessionStart else pomodoroSessionStart)
            ?: Date(end.time - durationMs)
        // Captured so the success message names the category the entry was saved under.
        val category = selectedCategory
        val entry = TimesheetEntry(
            id = if (isStopwatch) stopwatchEntryId else pomodoroEntryId,
            category = category,
            startDate = TimeUtils.formatDate(start),
            startTime = TimeUtils.formatTime(start),
            endDate = TimeUtils.formatDate(end),
            endTime = TimeUtils.formatTime(end),
            timeSpent = durationMs,
            description = if (isStopwatch) "Stopwatch session"
            else "Focus session ($pomodoroRoundsCompleted rounds)",
            zoneId = TimeUtils.currentZoneId()
        )

        // isSaving blocks every mutator until the saver reports back, so the entry and draft stay
        // consistent.
        isSaving = true
        persistDraft()
        val save = entrySaver ?: timesheetRepository::saveTimesheetEntry
        // Wait until the draft is committed to disk before handing the entry to the saver.
        viewModelScope.launch {
            val durable = withContext(Dispatchers.IO) {
                // commit() blocks, so it runs on IO. If it returns false the saver is never called
                // and isSaving is cleared, so a retry reuses the same entry id.
                drafts.edit().commit()
            }
            if (!durable) {
                isSaving = false
                message = "Could not preserve this session on the device. Please try again."
                return@launch
            }
            save(ownerId, entry) { result ->
                when (result) {
                    is Resource.Loading -> Unit
                    is Resource.Success -> {
                        // This must be cleared before resetStopwatch or resetPomodoro, because
                        // both return early while isSaving is true.
                        isSaving = false
                        if (isStopwatch) {
                            resetStopwatch()
                        } else {
                            // Focus time is zeroed before resetPomodoro so unsavedMs is 0 and the
                            // notification is stopped rather than left paused.
                            pomodoroFocusLoggedMs = 0L
                            pomodoroRoundsCompleted = 0
                            pomodoroSessionStart = null
                            pomodoroEntryId = UUID.randomUUID().toString()
                            resetPomodoro()
                        }
                        message = "Saved ${TimeUtils.formatDurationShort(durationMs)} to $category"
                    }
                    is Resource.Error -> {
                        isSaving = false
                        message = result.message
                    }
                }
            }
        }
    }

    // endregion

    private fun persistDraft() {
        // Writes only while this instance still holds the writer token and a user id was captured
        // at construction.
        if (ownerId.isEmpty() || drafts.getString("writer:$ownerId", null) != draftWriter) return
        val value = JSONObject()
            .put("stopwatchEntryId", stopwatchEntryId)
            .put("pomodoroEntryId", pomodoroEntryId)
            .put("mode", mode.name)
            .put("category", selectedCategory)
            .put("stopwatchMs", stopwatchElapsedMs)
            .put("stopwatchStart", stopwatchSessionStart?.time ?: 0L)
            .put("phase", pomodoroPhase.name)
            .put("focusMinutes", pomodoroFocusMinutes)
            .put("breakMinutes", pomodoroBreakMinutes)
            .put("remainingMs", pomodoroRemainingMs)
            .put("rounds", pomodoroRoundsCompleted)
            .put("focusMs", pomodoroFocusLoggedMs)
            .put("focusStart", pomodoroSessionStart?.time ?: 0L)
        drafts.edit().putString(ownerId, value.toString()).apply()
    }

    private fun restoreDraft() {
        if (ownerId.isEmpty()) return
        val raw = drafts.getString(ownerId, null) ?: return
        try {
            val value = JSONObject(raw)
            // A blank id gets a fresh one, so a save always has an id.
            stopwatchEntryId = value.optString("stopwatchEntryId").ifBlank { UUID.randomUUID().toString() }
            pomodoroEntryId = value.optString("pomodoroEntryId").ifBlank { UUID.randomUUID().toString() }
            // An unknown enum name throws IllegalArgumentException and a missing key throws
            // JSONException. Both discard the stored draft.
            mode = TimerMode.valueOf(value.getString("mode"))
            selectedCategory = value.optString("category")
            stopwatchElapsedMs = value.optLong("stopwatchMs").coerceAtLeast(0L)
            stopwatchBaseMs = stopwatchElapsedMs
            stopwatchSessionStart = value.optLong("stopwatchStart").takeIf { it > 0L }?.let(::Date)
            pomodoroPhase = PomodoroPhase.valueOf(value.getString("phase"))
            // These are the same bounds selectPomodoroPreset accepts.
            pomodoroFocusMinutes = value.optInt("focusMinutes", 25).coerceIn(1, 180)
            pomodoroBreakMinutes = value.optInt("breakMinutes", 5).coerceIn(1, 60)
            pomodoroTotalDurationMs =
                (if (pomodoroPhase == PomodoroPhase.FOCUS) pomodoroFocusMinutes else pomodoroBreakMinutes) * 60_000L
            // Clamped so a stale value cannot exceed the restored phase's duration. For example,
            // 30 minutes restored into a 25-minute focus becomes 1,500,000 ms.
            pomodoroRemainingMs = value.optLong("remainingMs", pomodoroTotalDurationMs)
                .coerceIn(0L, pomodoroTotalDurationMs)
            pomodoroRoundsCompleted = value.optInt("rounds").coerceAtLeast(0)
            pomodoroFocusLoggedMs = value.optLong("focusMs").coerceAtLeast(0L)
            pomodoroSessionStart = value.optLong("focusStart").takeIf { it > 0L }?.let(::Date)
            if (stopwatchElapsedMs > 0L || pomodoroFocusLoggedMs > 0L) {
                message = "Paused draft restored. Resume or save when ready."
            }
        } catch (_: IllegalArgumentException) {
            drafts.edit().remove(ownerId).apply()
        } catch (_: JSONException) {
            drafts.edit().remove(ownerId).apply()
        }
    }

    override fun onCleared() {
        // Pausing folds the running segment into the stored totals first, so the draft persisted
        // next holds the full elapsed time.
        pauseStopwatch()
        pausePomodoro()
        persistDraft()
        // Leave no notification behind when nothing is left unsaved.
        if (unsavedMs <= 0L) TimerForegroundService.stop(getApplication())
        super.onCleared()
    }
}
