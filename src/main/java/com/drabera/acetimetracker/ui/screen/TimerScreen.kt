/*
 * Renders a timer screen where the user picks a category, runs either a count-up stopwatch or a
 * count-down pomodoro, and saves the time that has built up. All timer values come in as
 * parameters and every action goes back out through callbacks. The only state held here is UI
 * state: the leave-dialog flag, the snackbar host and scroll positions. TimerScreen picks
 * StopwatchView or PomodoroView by mode, and both draw through the shared TimerRing and
 * TimerControls. CategoryPicker sets the selected name, and that name's goal drives the stopwatch
 * ring. The unsaved amount for the current mode controls both the save button and the
 * back-navigation confirmation.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeFloatingActionButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.ArrowCounterClockwise
import com.adamglin.phosphoricons.regular.Check
import com.adamglin.phosphoricons.regular.Coffee
import com.adamglin.phosphoricons.regular.Flame
import com.adamglin.phosphoricons.regular.Pause
import com.adamglin.phosphoricons.regular.Play
import com.adamglin.phosphoricons.regular.SkipForward
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.ui.components.AceAlertDialog
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.components.AceTopBar
import com.drabera.acetimetracker.ui.components.SectionLabel
import com.drabera.acetimetracker.ui.theme.AccentEmerald
import com.drabera.acetimetracker.ui.theme.AceRed
import com.drabera.acetimetracker.util.Resource
import com.drabera.acetimetracker.util.TimeUtils

import java.util.Locale

/**
 * Stateless apart from the leave-dialog flag. The caller owns both timers and must pass matching
 * values and handlers for each. Only the fields of the current mode affect the readout and save
 * label, but isRunning counts both timers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimerScreen(
    categoriesState: Resource<List<Category>>?,
    mode: TimerMode,
    onModeChange: (TimerMode) -> Unit,
    // Stopwatch
    stopwatchElapsedTime: Long,
    isStopwatchRunning: Boolean,
    onToggleStopwatch: () -> Unit,
    onResetStopwatch: () -> Unit,
    // Pomodoro
    pomodoroPhase: PomodoroPhase,
    pomodoroRemainingTime: Long,
    pomodoroTotalPhaseDuration: Long,
    pomodoroFocusMinutes: Int,
    isPomodoroRunning: Boolean,
    pomodoroRoundsCompleted: Int,
    pomodoroFocusLogged: Long,
    onTogglePomodoro: () -> Unit,
    onResetPomodoro: () -> Unit,
    onSkipPomodoroPhase: () -> Unit,
    onSelectPomodoroPreset: (focusMinutes: Int, breakMinutes: Int) -> Unit,
    // Common
    selectedCategory: String,
    onSelectCategory: (String) -> Unit,
    isSaving: Boolean,
    onSaveSession: () -> Unit,
    message: String?,
    onMessageShown: () -> Unit,
    onCreateCategoryClick: () -> Unit,
    onBackClick: () -> Unit,
    keepRunningOnNavigate: Boolean = false
) {
    // Any state that is not Success, including a null state, gives an empty list. The picker then
    // shows its loading bar only for Loading and shows the create-category card otherwise.
    val categories = (categoriesState as? Resource.Success)?.data ?: emptyList()
    // Remembered so the same host survives recomposition and can keep showing a queued snackbar.
    val snackbarHostState = remember { SnackbarHostState() }

    // True if either timer is running, even the one whose mode is not shown. A stopwatch left
    // running while the pomodoro view is on screen still triggers the leave confirmation.
    val isRunning = isStopwatchRunning || isPomodoroRunning
    // The elapsed time that would be logged if the user saved right now.
    val unsaved = if (mode == TimerMode.STOPWATCH) stopwatchElapsedTime else pomodoroFocusLogged
    // Local UI flag. It is set by either back path and cleared by the dialog's buttons or by
    // dismissing it.
    var showLeaveDialog by remember { mutableStateOf(false) }

    // Keyed on the message text. showSnackbar suspends until the snackbar goes away, and only then
    // is onMessageShown called. If a new message arrives first, the effect restarts, and the
    // cancelled one is never reported as shown.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            onMessageShown()
        }
    }

    // Unless the timer keeps running on navigation, leaving while saving, while running
    // or with at least a second of unsaved time asks for confirmation first.
    val needsLeaveConfirmation = !keepRunningOnNavigate && (isSaving || isRunning || unsaved >= 1_000L)
    // Shared by the top bar's back arrow so that it follows the same rule as the system back
    // gesture handled below.
    val requestBack = {
        if (needsLeaveConfirmation) {
            showLeaveDialog = true
        } else {
            onBackClick()
        }
    }
    // Only intercepts system back while confirmation is needed. When it is disabled, back falls
    // through to whatever handler sits beneath this screen, and no onBackClick call is made from
    // here.
    BackHandler(enabled = needsLeaveConfirmation) { showLeaveDialog = true }

    // Matches by name, so with duplicate names the first category wins. An unknown or blank
    // selection gives a null goal, and the stopwatch then shows no target.
    val goal = categories.firstOrNull { it.name == selectedCategory }?.goal

    Scaffold(
        topBar = { AceTopBar(title = "Timer", onBack = requestBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // ── Mode switcher ───────────────────────────────────
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // Both segments read the same mode value, so exactly one is shown as selected.
                // Switching only calls onModeChange; neither timer is stopped here.
                SegmentedButton(
                    selected = mode == TimerMode.STOPWATCH,
                    onClick = { onModeChange(TimerMode.STOPWATCH) },
                    shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                    colors = segmentedColors(),
                    icon = { Icon(PhosphorIcons.Regular.Play, null, Modifier.size(16.dp)) },
                    label = { Text("Stopwatch") }
                )
                SegmentedButton(
                    selected = mode == TimerMode.POMODORO,
                    onClick = { onModeChange(TimerMode.POMODORO) },
                    shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                    colors = segmentedColors(),
                    icon = { Icon(PhosphorIcons.Regular.Flame, null, Modifier.size(16.dp)) },
                    label = { Text("Pomodoro") }
                )
            }

            // ── Category picking (shared across both modes) ─────
            CategoryPicker(
                categories = categories,
                isLoading = categoriesState is Resource.Loading,
                selected = selectedCategory,
                onSelect = onSelectCategory,
                onCreateCategoryClick = onCreateCategoryClick
            )

            // ── The timer ring + readout ────────────────────────
            if (mode == TimerMode.STOPWATCH) {
                // The goal is passed in hours and converted to milliseconds inside the view.
                StopwatchView(
                    elapsedTime = stopwatchElapsedTime,
                    isRunning = isStopwatchRunning,
                    goalHours = goal,
                    onToggleStartStop = onToggleStopwatch,
                    onReset = onResetStopwatch
                )
            } else {
                // All pomodoro values go through unchanged. Phase timing and round counting happen
                // in the caller, and this view only displays them.
                PomodoroView(
                    phase = pomodoroPhase,
                    remainingTime = pomodoroRemainingTime,
                    totalPhaseDuration = pomodoroTotalPhaseDuration,
                    focusMinutes = pomodoroFocusMinutes,
                    isRunning = isPomodoroRunning,
                    roundsCompleted = pomodoroRoundsCompleted,
                    focusLogged = pomodoroFocusLogged,
                    onToggleStartStop = onTogglePomodoro,
                    onReset = onResetPomodoro,
                    onSkipPhase = onSkipPomodoroPhase,
                    onSelectPreset = onSelectPomodoroPreset
                )
            }

            // ── Save the accumulated time ───────────────────────
            val canSave = !isSaving && unsaved >= 1_000L && selectedCategory.isNotBlank()
            // Saving needs the same one-second threshold used for the leave check, plus a chosen
            // category and no save already in progress. The button stays visible but disabled
            // otherwise.
            Button(
                onClick = onSaveSession,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                enabled = canSave,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AceRed,
                    contentColor = Color.White
                )
            ) {
                // While saving, a spinner replaces the icon and label, and the button is disabled
                // because canSave is false.
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(PhosphorIcons.Regular.Check, null, Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    // Branch order matters. A blank category is reported first even when time has
                    // been tracked, then too little time, and only then the amount and target.
                    val label = when {
                        selectedCategory.isBlank() -> "Pick a category to save"
                        unsaved < 1_000L -> "Save session"
                        else -> {
                            // The short formatter gives "<1m" under a minute, and a "0m" is shown
                            // as "<1m" too. For example, 45,000 ms of unsaved time reads
                            // "Save <1m to Work" rather than saying zero.
                            val formatted = TimeUtils.formatDurationShort(unsaved).let {
                                if (it == "0m") "<1m" else it
                            }
                            "Save $formatted to $selectedCategory"
                        }
                    }
                    // Up to two lines so a long category name does not push the amount out of
                    // view.
                    Text(label, fontWeight = FontWeight.Bold, maxLines = 2, style = MaterialTheme.typography.titleSmall)
                }
            }
        }
    }

    // Drawn outside the Scaffold so it overlays the whole screen. It reads isSaving live, so its
    // wording switches if the save finishes while it is open.
    if (showLeaveDialog) {
        // Only the confirm button calls onBackClick. Dismissing the dialog or pressing the stay
        // button just hides it and leaves the timers as they are.
        AceAlertDialog(
            onDismissRequest = { showLeaveDialog = false },
            title = { Text(if (isSaving) "Leave while saving?" else "Pause and leave?") },
            text = {
                if (isSaving) {
                    // Shown only while isSaving is true. It takes priority over the unsaved-time
                    // wording.
                    Text("Your save is still pending. A local draft is kept so you can return and retry safely.")
                } else {
                    // Only a zero amount gives "0m", which reads "less than a minute"; under a
                    // minute the formatter already gives "<1m".
                    val formatted = TimeUtils.formatDurationShort(unsaved).let {
                        if (it == "0m") "less than a minute" else it
                    }
                    Text("You have $formatted that hasn't been saved. Leaving pauses the timer and keeps a draft on this device.")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showLeaveDialog = false
                    onBackClick()
                }) { Text(if (isSaving) "Leave" else "Pause and leave") }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveDialog = false }) {
                    Text(if (isSaving) "Stay" else "Keep timing")
                }
            }
        )
    }
}

/**
 * Shared by both segments. Borders use outlineVariant whether a segment is active or not, so only
 * the fill and content colours mark the selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun segmentedColors() = SegmentedButtonDefaults.colors(
    activeContainerColor = MaterialTheme.colorScheme.primaryContainer,
    activeContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    activeBorderColor = MaterialTheme.colorScheme.outlineVariant,
    inactiveBorderColor = MaterialTheme.colorScheme.outlineVariant
)

// ─────────────────────────────────────────────────────────────────────────────
// Category picker — a horizontally scrolling row of category chips.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun CategoryPicker(
    categories: List<Category>,
    isLoading: Boolean,
    selected: String,
    onSelect: (String) -> Unit,
    onCreateCategoryClick: () -> Unit
) {
    // Left-aligned, so the label and chips sit at the start edge even though the parent column
    // centres its children.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SectionLabel("What are you working on?")

        // Loading is checked before emptiness, so an empty list during loading shows the progress
        // bar rather than the create prompt.
        when {
            isLoading -> {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = AceRed
                )
            }
            // Reached for any state with no categories, including a non-Success state that is not
            // Loading.
            categories.isEmpty() -> {
                AceCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Create a category so your tracked time has somewhere to go.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    FilledTonalButton(onClick = onCreateCategoryClick) {
                        Text("Create category")
                    }
                }
            }
            else -> {
                // Scrolls horizontally, so any number of chips fits in one row without wrapping.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    categories.forEach { category ->
                        val color = parseHexColor(category.colorHex)
                        // Selection is by name, so categories that share a name are all
                        // highlighted together.
                        val isSelected = category.name == selected
                        // Each chip is tinted from its own category colour: an 18% alpha fill and
                        // a 1.5 dp border in the full colour when selected, and a solid dot as the
                        // leading icon.
                        FilterChip(
                            selected = isSelected,
                            onClick = { onSelect(category.name) },
                            label = {
                                Text(
                                    category.name,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                )
                            },
                            modifier = Modifier.heightIn(min = 40.dp),
                            leadingIcon = {
                                Box(
                                    modifier = Modifier
                                        .size(10.dp)
                                        .clip(CircleShape)
                                        .background(color)
                                )
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = color.copy(alpha = 0.18f),
                                selectedLabelColor = MaterialTheme.colorScheme.onSurface
                            ),
                            border = FilterChipDefaults.filterChipBorder(
                                enabled = true,
                                selected = isSelected,
                                selectedBorderColor = color,
                                selectedBorderWidth = 1.5.dp
                            )
                        )
                    }
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Shared timer ring — used by both the stopwatch and the pomodoro views.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun TimerRing(
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The target is clamped to 0..1 before animating, so values above one (past a goal) hold a
    // full ring and negative values show an empty one. Changes ease between frames instead of
    // jumping on each tick.
    val animatedProgress by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        label = "ring"
    )
    val trackColor = MaterialTheme.colorScheme.surfaceVariant

    // Fixed at 260 dp. Callers pass only semantics in their modifier, which is applied before
    // size (a size there would win).
    val ringSize = 260.dp
    val strokeWidth = 14.dp

    Box(
        modifier = modifier.size(ringSize),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val stroke = strokeWidth.toPx()
            // A stroke is centred on its path, so the arc is inset by half the stroke width and
            // shrunk by the full width. With a 14 dp stroke in a 260 dp box, the circle is 246 dp
            // wide and its outer edge just touches the bounds.
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            val topLeft = Offset(inset, inset)
            // The full-circle track is drawn first so the progress arc paints on top of it.
            drawArc(
                color = trackColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke)
            )
            // Starts at -90 degrees, which is twelve o'clock, and sweeps clockwise. For example,
            // progress 0.25 sweeps 90 degrees, to three o'clock. Round caps make the arc ends
            // rounded.
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 360f * animatedProgress,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
        }
        // The caller's content is stacked in a column centred inside the ring.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            content()
        }
    }
}

@Composable
private fun TimerControls(
    isRunning: Boolean,
    accent: Color,
    onToggle: () -> Unit,
    onReset: () -> Unit,
    resetLabel: String,
    trailing: (@Composable () -> Unit)?
) {
    // Three slots in a row: reset, a large play/pause button, and an optional trailing button.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        FilledTonalIconButton(
            onClick = onReset,
            modifier = Modifier.size(56.dp)
        ) {
            Icon(PhosphorIcons.Regular.ArrowCounterClockwise, contentDescription = resetLabel, modifier = Modifier.size(22.dp))
        }

        Spacer(modifier = Modifier.width(28.dp))

        LargeFloatingActionButton(
            onClick = onToggle,
            shape = CircleShape,
            containerColor = accent,
            contentColor = Color.White
        ) {
            Icon(
                imageVector = if (isRunning) PhosphorIcons.Regular.Pause else PhosphorIcons.Regular.Play,
                contentDescription = if (isRunning) "Pause" else "Start",
                modifier = Modifier.size(36.dp)
            )
        }

        Spacer(modifier = Modifier.width(28.dp))

        // Without a trailing button, a 56 dp spacer matching the reset button keeps the play/pause
        // button centred in the row.
        if (trailing != null) trailing() else Spacer(modifier = Modifier.size(56.dp))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Stopwatch — counts up. With a category goal, the ring fills toward it;
// without one, the ring is full once any time has elapsed.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun StopwatchView(
    elapsedTime: Long,
    isRunning: Boolean,
    goalHours: Float?,
    onToggleStartStop: () -> Unit,
    onReset: () -> Unit
) {
    // A null, zero or negative goal counts as no goal. For example, 1.5 hours gives 1.5 ×
    // 3,600,000 = 5,400,000 ms.
    val goalMs = goalHours?.takeIf { it > 0f }?.let { (it * 60 * 60 * 1000L).toLong() }
    // With a goal, progress is the elapsed fraction: 2,700,000 ms of 5,400,000 gives 0.5, a half
    // ring. Without a goal, the ring is empty at zero and full as soon as any time has passed.
    val progress = when {
        goalMs != null -> elapsedTime.toFloat() / goalMs.toFloat()
        elapsedTime > 0L -> 1f   // full ring without a target
        else -> 0f
    }
    // Reached exactly at the goal as well as past it. The ring then turns emerald and stays full
    // because TimerRing clamps progress to one.
    val goalReached = goalMs != null && elapsedTime >= goalMs
    val ringColor = when {
        goalReached -> AccentEmerald
        else -> AceRed
    }

    // The semantics description repeats the formatted elapsed time so screen readers announce the
    // readout inside the drawn ring.
    TimerRing(
        progress = progress,
        color = ringColor,
        modifier = Modifier.semantics { contentDescription = "Elapsed ${TimeUtils.formatDuration(elapsedTime)}" }
    ) {
        Text(
            text = TimeUtils.formatDuration(elapsedTime),
            style = MaterialTheme.typography.displaySmall.copy(
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            ),
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = when {
                // Without a goal, the status line comes from running state and elapsed time:
                // running shows tracking, stopped with time shows paused, and stopped at zero
                // shows ready.
                goalMs == null -> if (isRunning) "Tracking…" else if (elapsedTime > 0L) "Paused" else "Ready"
                goalReached -> "Goal reached"
                else -> "of ${formatHours(goalHours!!)} goal"
            },
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = when {
                // Same condition as goalReached, so the status text turns emerald together with
                // the ring.
                goalMs != null && elapsedTime >= goalMs -> AccentEmerald
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
        )
    }

    // No trailing button, so TimerControls inserts a spacer to keep play/pause centred.
    TimerControls(
        isRunning = isRunning,
        accent = AceRed,
        onToggle = onToggleStartStop,
        onReset = onReset,
        resetLabel = "Reset stopwatch",
        trailing = null
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// Pomodoro — counts down through focus and break phases. The ring fills as the
// phase elapses; the large numerals show minutes:seconds.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun PomodoroView(
    phase: PomodoroPhase,
    remainingTime: Long,
    totalPhaseDuration: Long,
    focusMinutes: Int,
    isRunning: Boolean,
    roundsCompleted: Int,
    focusLogged: Long,
    onToggleStartStop: () -> Unit,
    onReset: () -> Unit,
    onSkipPhase: () -> Unit,
    onSelectPreset: (focusMinutes: Int, breakMinutes: Int) -> Unit
) {
    // Any phase other than FOCUS is treated as a break for the colour, icon, badge and skip label.
    val isFocus = phase == PomodoroPhase.FOCUS
    val accent = if (isFocus) AceRed else AccentEmerald
    // Fraction of the phase already elapsed.
    val progress = if (totalPhaseDuration > 0L) {
        // Fraction already elapsed. For example, 300,000 ms left of 1,500,000 gives 1 − 0.2 = 0.8.
        // A zero total avoids division and shows an empty ring. If remaining ever exceeds the
        // total, the negative result is clamped by TimerRing.
        1f - remainingTime.toFloat() / totalPhaseDuration.toFloat()
    } else 0f

    // Integer division drops partial seconds, and negative remaining time is clamped so the
    // readout never goes below zero. For example, 65,400 ms gives 65 seconds.
    val totalSecs = (remainingTime / 1000).coerceAtLeast(0)
    val mm = totalSecs / 60
    val ss = totalSecs % 60
    // Locale.US keeps ASCII digits whatever the device locale. For example, 65 seconds gives
    // "01:05". Minutes are not capped, so 6,000 seconds shows "100:00".
    val timeText = String.format(Locale.US, "%02d:%02d", mm, ss)

    // Quick preset row
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Fixed presets as (focus, break) minute pairs. Tapping one passes both values to the
        // caller.
        listOf(Pair(25, 5), Pair(50, 10)).forEach { (focus, brk) ->
            val isActive = focusMinutes == focus
            // A chip is shown as active when the focus minutes match, whatever the break length.
            // Both chips share the row width equally through weight.
            FilterChip(
                selected = isActive,
                onClick = { onSelectPreset(focus, brk) },
                label = {
                    Text(
                        text = "$focus min focus · $brk break",
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.labelMedium,
                        textAlign = TextAlign.Center
                    )
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )
        }
    }

    TimerRing(
        progress = progress,
        color = accent,
        modifier = Modifier.semantics {
            // Spoken text combines the phase and the same minutes:seconds readout shown on screen.
            contentDescription = "${if (isFocus) "Focus" else "Break"}, $timeText remaining"
        }
    ) {
        // Phase badge
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(
                imageVector = if (isFocus) PhosphorIcons.Regular.Flame else PhosphorIcons.Regular.Coffee,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                if (isFocus) "FOCUS" else "BREAK",
                style = MaterialTheme.typography.labelLarge.copy(letterSpacing = 1.5.sp),
                color = accent,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = timeText,
            style = MaterialTheme.typography.displayMedium.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            ),
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Round ${roundsCompleted + 1} · ${TimeUtils.formatDurationShort(focusLogged)} focused",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // The accent follows the phase, so play/pause turns emerald during breaks. Reset is labelled
    // as resetting the phase.
    TimerControls(
        isRunning = isRunning,
        accent = accent,
        onToggle = onToggleStartStop,
        onReset = onReset,
        resetLabel = "Reset phase",
        trailing = {
            FilledTonalIconButton(
                onClick = onSkipPhase,
                modifier = Modifier.size(56.dp)
            ) {
                // The description names the phase that skipping leads to, based only on whether
                // the current phase is focus.
                Icon(
                    PhosphorIcons.Regular.SkipForward,
                    contentDescription = if (isFocus) "Skip to break" else "Skip to focus",
                    modifier = Modifier.size(22.dp)
                )
            }
        }
    )
}
