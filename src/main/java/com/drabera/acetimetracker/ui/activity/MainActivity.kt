package com.drabera.acetimetracker.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drabera.acetimetracker.data.repository.TimesheetRepository
import com.drabera.acetimetracker.service.TimerForegroundService
import com.drabera.acetimetracker.ui.screen.Destination
import com.drabera.acetimetracker.ui.screen.LogEntryScreen
import com.drabera.acetimetracker.ui.screen.MainScreen
import com.drabera.acetimetracker.ui.screen.MyProgressScreen
import com.drabera.acetimetracker.ui.screen.ProfileRoute
import com.drabera.acetimetracker.ui.screen.ReportsScreen
import com.drabera.acetimetracker.ui.screen.TimesheetHistoryScreen
import com.drabera.acetimetracker.ui.screen.TimerScreen
import com.drabera.acetimetracker.ui.screen.TodayScreen
import com.drabera.acetimetracker.ui.theme.AceTimeTrackerTheme
import com.drabera.acetimetracker.ui.viewmodel.AuthViewModel
import com.drabera.acetimetracker.ui.viewmodel.ProfileViewModel
import com.drabera.acetimetracker.ui.viewmodel.ProgressViewModel
import com.drabera.acetimetracker.ui.viewmodel.TimerViewModel
import com.drabera.acetimetracker.ui.viewmodel.TimesheetViewModel
import com.drabera.acetimetracker.util.Resource

/**
 * Hosts the main screen: Today, Timer, Timesheet, Reports and the drawer's screens. The timer
 * notification opens it with the extras open_tab ("Timer") and timer_action ("pause" | "resume").
 */
class MainActivity : ComponentActivity() {

    private val authViewModel: AuthViewModel by viewModels()
    private val timesheetViewModel: TimesheetViewModel by viewModels()
    private val progressViewModel: ProgressViewModel by viewModels()
    private val profileViewModel: ProfileViewModel by viewModels()
    private val timerViewModel: TimerViewModel by viewModels()
    private val timesheetRepository by lazy { TimesheetRepository() }

    /** The screen shown: a Destination name, or "Reports" (the bottom bar's keys). */
    private var screen by mutableStateOf(Destination.Today.name)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userId = authViewModel.getCurrentUserId()
        // A recreated activity has already acted on its intent.
        if (savedInstanceState == null) handleIntent(intent)
        // Emits once at the start and again whenever the stored entries or categories change.
        timesheetRepository.observeChanges(userId).observe(this) { reload() }
        val syncStatus = timesheetRepository.observeSyncStatus(userId)

        setContent {
            AceTimeTrackerTheme {
                val entriesState by timesheetViewModel.timesheetsState.observeAsState()
                val categoriesState by timesheetViewModel.categoriesState.observeAsState()
                val status by syncStatus.observeAsState()
                val entries = (entriesState as? Resource.Success)?.data.orEmpty()
                val goToday = { screen = Destination.Today.name }
                BackHandler(enabled = screen != Destination.Today.name, onBack = goToday)

                MainScreen(selected = screen, onNavigate = ::open, onLogout = ::logout) { openDrawer ->
                    when (screen) {
                        Destination.Timer.name -> {
                            val timer = timerViewModel
                            TimerScreen(
                                categoriesState = categoriesState,
                                mode = timer.mode,
                                onModeChange = timer::changeMode,
                                stopwatchElapsedTime = timer.stopwatchElapsedMs,
                                isStopwatchRunning = timer.isStopwatchRunning,
                                onToggleStopwatch = timer::toggleStopwatch,
                                onResetStopwatch = timer::resetStopwatch,
                                pomodoroPhase = timer.pomodoroPhase,
                                pomodoroRemainingTime = timer.pomodoroRemainingMs,
                                pomodoroTotalPhaseDuration = timer.pomodoroTotalDurationMs,
                                pomodoroFocusMinutes = timer.pomodoroFocusMinutes,
                                isPomodoroRunning = timer.isPomodoroRunning,
                                pomodoroRoundsCompleted = timer.pomodoroRoundsCompleted,
                                pomodoroFocusLogged = timer.pomodoroFocusLoggedMs,
                                onTogglePomodoro = timer::togglePomodoro,
                                onResetPomodoro = timer::resetPomodoro,
                                onSkipPomodoroPhase = timer::skipPomodoroPhase,
                                onSelectPomodoroPreset = timer::selectPomodoroPreset,
                                selectedCategory = timer.selectedCategory,
                                onSelectCategory = timer::selectCategory,
                                isSaving = timer.isSaving,
                                onSaveSession = timer::saveSession,
                                message = timer.message,
                                onMessageShown = timer::consumeMessage,
                                onCreateCategoryClick = { open(Destination.Categories.name) },
                                // The leave dialog's "Pause and leave" promises the pause.
                                onBackClick = { timer.pauseAll(); goToday() },
                            )
                        }
                        Destination.MyProgress.name -> {
                            val progressCategories by progressViewModel.categoriesState.observeAsState(Resource.Loading)
                            val progressEntries by progressViewModel.timesheetsState.observeAsState(Resource.Loading)
                            MyProgressScreen(progressCategories, progressEntries, onBackClick = goToday)
                        }
                        "Reports" -> ReportsScreen(
                            entries = entries,
                            categories = (categoriesState as? Resource.Success)?.data.orEmpty(),
                            onBackClick = goToday,
                            onStartSession = { screen = Destination.Timer.name },
                        )
                        Destination.Profile.name -> ProfileRoute(profileViewModel, onBack = goToday)
                        Destination.LogEntry.name -> LogEntryScreen(timesheetViewModel, onBack = goToday)
                        Destination.Timesheet.name -> TimesheetHistoryScreen(
                            viewModel = timesheetViewModel,
                            onBack = goToday,
                            onEditEntry = { screen = Destination.LogEntry.name },
                            onRepeat = { entry ->
                                timerViewModel.trackAgain(entry.category)
                                screen = Destination.Timer.name
                            },
                        )
                        else -> TodayScreen(
                            entries = entries,
                            categoriesState = categoriesState,
                            syncStatus = status,
                            onMenuClick = openDrawer,
                            onNavigate = ::open,
                            onRetrySync = { timesheetRepository.retrySync(userId) },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    /** The timer notification's extras: open the Timer tab, then pause or resume the timer. */
    private fun handleIntent(intent: Intent) {
        intent.getStringExtra("open_tab")?.let { screen = it }
        when (intent.getStringExtra(TimerForegroundService.EXTRA_TIMER_ACTION)) {
            "pause" -> timerViewModel.pauseAll()
            "resume" -> timerViewModel.setRunning(true)
        }
    }

    /** Categories, Settings and About are activities; every other key switches the screen. */
    private fun open(key: String) {
        // "Add time" and the drawer open the form for a new entry, not one left in edit.
        if (key == Destination.LogEntry.name) timesheetViewModel.cancelEdit()
        when (key) {
            Destination.Categories.name -> startActivity(Intent(this, CategoriesActivity::class.java))
            Destination.Settings.name -> startActivity(Intent(this, SettingsActivity::class.java))
            Destination.About.name -> startActivity(Intent(this, AboutActivity::class.java))
            else -> screen = key
        }
    }

    private fun reload() {
        timesheetViewModel.loadTimesheets()
        timesheetViewModel.loadCategories()
        progressViewModel.loadTimesheets()
        progressViewModel.loadCategories()
    }

    private fun logout() {
        authViewModel.logout()
        timerViewModel.pauseAll()
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        finish()
    }
}
