/*
 * Renders a goal-progress screen from two loading-state inputs: categories and timesheet entries.
 * Entries are first narrowed by a saveable period choice, then summed into per-category hours that
 * feed the stat tiles and a sorted category list. Tapping a category row toggles a second saveable
 * filter over the session list below. A spinner shows while either input is Resource.Loading, and
 * any non-success state falls back to an empty list so the layout still renders.
 * TimesheetEntryCard draws one session with its category color dot, duration, date range, optional
 * description and optional photo.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.Clock
import com.adamglin.phosphoricons.regular.Target
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.repository.TimesheetStats
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.components.AceTopBar
import com.drabera.acetimetracker.ui.components.SectionLabel
import com.drabera.acetimetracker.ui.components.StatTile
import com.drabera.acetimetracker.ui.theme.AccentEmerald
import com.drabera.acetimetracker.ui.theme.AceRed
import com.drabera.acetimetracker.util.Resource
import com.drabera.acetimetracker.util.TimeUtils

@Composable
fun MyProgressScreen(
    categoriesState: Resource<List<Category>>,
    timesheetsState: Resource<List<TimesheetEntry>>,
    onBackClick: () -> Unit
) {
    // rememberSaveable keeps both selections across configuration changes. A null selectedCategory
    // means no category filter is applied.
    var selectedPeriod by rememberSaveable { mutableStateOf(ProgressPeriod.WEEK) }
    var selectedCategory by rememberSaveable { mutableStateOf<String?>(null) }

    // Anything other than Success, whether loading or error, becomes an empty list, so the counts
    // and totals below come out as zero instead of failing.
    val categories = (categoriesState as? Resource.Success)?.data.orEmpty()
    val allTimesheets = (timesheetsState as? Resource.Success)?.data.orEmpty()
    val isLoading =
        timesheetsState is Resource.Loading || categoriesState is Resource.Loading

    // The cutoff is compared to startDate as a plain string. It orders correctly only when both
    // use the same fixed-width year-month-day form. For MONTH, a today value of "YYYY-MM-DD" is
    // cut to "YYYY-MM" and then "-01" is appended, giving the first of the month.
    val timesheets = remember(allTimesheets, selectedPeriod) {
        val cutoff = when (selectedPeriod) {
            ProgressPeriod.WEEK -> TimeUtils.startOfWeek()
            ProgressPeriod.MONTH -> TimeUtils.today().take(7) + "-01"
            ProgressPeriod.ALL -> ""
        }
        allTimesheets.filter { it.startDate >= cutoff }
    }

    // Both values are keyed on the period-filtered list, so they are recomputed only when the
    // period or the source data changes. hoursByCategory is looked up by category name and yields
    // hours as Float.
    val hoursByCategory = remember(timesheets) { TimesheetStats.hoursByCategory(timesheets) }
    // Negative timeSpent values are clamped to zero so they cannot reduce the tracked total.
    val totalMillis = remember(timesheets) {
        timesheets.sumOf { it.timeSpent.coerceAtLeast(0L) }
    }
    // Categories with a null or non-positive goal exit early through return@count false. A
    // category with no entry in hoursByCategory counts as 0 hours. For example, a goal of 5 with
    // 6.5 hours tracked is met, while the same goal with no sessions is not.
    val goalMet = categories.count { cat ->
        val goal = cat.goal?.takeIf { it > 0f } ?: return@count false
        (hoursByCategory[cat.name] ?: 0f) >= goal
    }
    // Counts the same positive-goal set that goalMet draws from, so the "met / total" tile never
    // shows a numerator above its denominator.
    val goalCount = categories.count { (it.goal ?: 0f) > 0f }

    // The category filter runs on top of the period filter and matches entries to the selected
    // category by exact name.
    val filteredSessions = remember(timesheets, selectedCategory) {
        if (selectedCategory != null) timesheets.filter { it.category == selectedCategory }
        else timesheets
    }

    Scaffold(topBar = { AceTopBar("Goal progress", onBackClick) }) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // One chip per ProgressPeriod entry. weight(1f) gives every chip equal width, and the
            // label fills the chip so it can be centred.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ProgressPeriod.entries.forEach { period ->
                        FilterChip(
                            selected = selectedPeriod == period,
                            onClick = { selectedPeriod = period },
                            label = {
                                Text(
                                    period.label,
                                    modifier = Modifier.fillMaxWidth(),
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
            }

            // The spinner is added alongside the other items rather than replacing them. While
            // loading, those items render from empty lists.
            if (isLoading) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }

            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    StatTile(
                        label = "Time tracked",
                        value = TimeUtils.formatDurationShort(totalMillis),
                        icon = PhosphorIcons.Regular.Clock,
                        accent = AceRed,
                        modifier = Modifier.weight(1f)
                    )
                    // Shows a dash when no category has a positive goal, instead of "0 / 0".
                    StatTile(
                        label = "Goals met",
                        value = if (goalCount > 0) "$goalMet / $goalCount" else "—",
                        icon = PhosphorIcons.Regular.Target,
                        accent = AccentEmerald,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // The empty-category message appears only after loading has finished. While loading
            // with no categories yet, neither branch adds anything.
            if (categories.isEmpty() && !isLoading) {
                item {
                    AceCard(Modifier.fillMaxWidth()) {
                        Text(
                            "No categories yet. Add categories to see progress and tap a row to view sessions.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            } else if (categories.isNotEmpty()) {
                item {
                    SectionLabel("Tap to view sessions")
                }
                item {
                    AceCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 4.dp)) {
                        // Rows are ordered by hours tracked in the selected period, most first.
                        // Ties keep their incoming order because sortedByDescending is stable.
                        val sorted = categories.sortedByDescending { hoursByCategory[it.name] ?: 0f }
                        sorted.forEach { category ->
                            val selected = selectedCategory == category.name
                            // Tapping the currently selected row clears the filter back to null.
                            // Tapping any other row replaces the selection with that category's
                            // name.
                            Surface(
                                onClick = {
                                    selectedCategory = if (selected) null else category.name
                                },
                                color = if (selected) {
                                    // The selected row is tinted with a half-transparent
                                    // primaryContainer so it stands out from the plain surface
                                    // rows.
                                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
                                } else {
                                    MaterialTheme.colorScheme.surface
                                }
                            ) {
                                CategoryProgressRow(
                                    category = category,
                                    hoursTracked = hoursByCategory[category.name] ?: 0f,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                                )
                            }
                        }
                    }
                }
            }

            // The header shows the selected category name, or "All sessions" when nothing is
            // selected, followed by the number of sessions that passed both filters.
            item {
                SectionLabel(
                    text = "${selectedCategory ?: "All sessions"} · ${filteredSessions.size}",
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // The no-sessions message also waits for loading to finish, so an empty list during
            // loading shows only the spinner.
            if (filteredSessions.isEmpty() && !isLoading) {
                item {
                    AceCard(Modifier.fillMaxWidth()) {
                        Text(
                            "No sessions in this period. Record time on the Timesheet tab or adjust the filter.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // LazyColumn keys give each row a stable identity. Entries with an empty id fall back
            // to a key built from start date, start time and category. Each card's color is looked
            // up by category name. When no category matches, the lookup gives null and the card
            // falls back to AceRed.
            items(
                items = filteredSessions,
                key = { session ->
                    if (session.id.isNotEmpty()) {
                        session.id
                    } else {
                        "${session.startDate}${session.startTime}${session.category}"
                    }
                }
            ) { entry ->
                TimesheetEntryCard(
                    entry = entry,
                    color = categories.find { it.name == entry.category }?.colorHex
                )
            }
        }
    }
}

/**
 * Draws a single session card. Its color is a hex string parsed by parseHexColor and is optional.
 */
@Composable
fun TimesheetEntryCard(entry: TimesheetEntry, color: String? = null) {
    AceCard(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 5dp corner radius on a 10dp box draws a circle. AceRed is used when no color is
            // given.
            Box(
                Modifier
                    .size(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        color?.let { parseHexColor(it) } ?: AceRed
                    )
            )
            // The weighted category text takes up the space left over, which pushes the duration
            // against the row's end.
            Spacer(Modifier.width(8.dp))
            Text(
                entry.category,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Shows the entry's raw timeSpent, without the zero clamp that the screen applies to
            // its total.
            Text(
                TimeUtils.formatDurationShort(entry.timeSpent),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(4.dp))
        // An entry counts as multi-day only when endDate is non-blank and differs from startDate.
        // A blank endDate falls through to the single-day form, which still prints endTime.
        val isMultiDay = entry.endDate.isNotBlank() && entry.endDate != entry.startDate
        val dateRange = if (isMultiDay) {
            "${entry.startDate} ${entry.startTime} → ${entry.endDate} ${entry.endTime}"
        } else {
            "${entry.startDate} · ${entry.startTime} – ${entry.endTime}"
        }
        Text(
            dateRange,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The description and its spacer are added only when the text is non-empty, so cards
        // without one stay compact.
        if (entry.description.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(entry.description, style = MaterialTheme.typography.bodyMedium)
        }
        // The photo is loaded only when imageUrl is non-empty. AsyncImage fetches it from that
        // URL.
        if (entry.imageUrl.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // ContentScale.Crop fills the fixed 120dp-high strip at full width, cutting off
            // whatever part of the image does not fit that aspect ratio.
            AsyncImage(
                model = entry.imageUrl,
                contentDescription = "Photo attached to ${entry.category} session",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(8.dp))
            )
        }
    }
}
