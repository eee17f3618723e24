/*
 * Draws the settings page as a scrolling column of cards: a theme radio list, a timer-notification
 * switch, a daily reminder with day chips and a time button, and a warning card shown when the
 * system blocks notifications. Theme and timer choices are copied into local state keyed on the
 * values passed in, so a tap changes the screen at once and is then reported through its callback.
 * The reminder keeps no local copy: each change builds a new ReminderSchedule with copy and hands
 * it to onReminderChanged, and the screen only shows the change once the caller passes the new
 * schedule back. Picking a time and opening system settings are left to the caller, while
 * SwitchRow and SettingText give the rows one layout.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.Bell
import com.adamglin.phosphoricons.regular.Clock
import com.adamglin.phosphoricons.regular.DeviceMobile
import com.adamglin.phosphoricons.regular.Moon
import com.adamglin.phosphoricons.regular.Sun
import com.adamglin.phosphoricons.regular.Timer
import com.drabera.acetimetracker.data.repository.SettingsRepository
import com.drabera.acetimetracker.reminder.ReminderSchedule
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.components.AceTopBar
import com.drabera.acetimetracker.ui.components.IconBadge
import com.drabera.acetimetracker.ui.components.SectionLabel
import com.drabera.acetimetracker.ui.theme.AccentAmber
import com.drabera.acetimetracker.ui.theme.AccentBlue
import com.drabera.acetimetracker.ui.theme.AccentIndigo
import com.drabera.acetimetracker.ui.theme.AceRed
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

/** The theme choices, by the values SettingsRepository stores. */
private val themeOptions = listOf(
    ThemeOption(SettingsRepository.THEME_SYSTEM, "System", "Follow the device setting", PhosphorIcons.Regular.DeviceMobile),
    ThemeOption(SettingsRepository.THEME_LIGHT, "Light", "Always use the light theme", PhosphorIcons.Regular.Sun),
    ThemeOption(SettingsRepository.THEME_DARK, "Dark", "Always use the dark theme", PhosphorIcons.Regular.Moon),
)

/**
 * Theme, timer notifications and the daily reminder. The theme and the notification switch are
 * read once by the caller, so their choices are also held here.
 */
@Composable
fun SettingsScreen(
    currentTheme: String,
    notificationsEnabled: Boolean,
    onBack: () -> Unit,
    onThemeSelected: (String) -> Unit,
    onNotificationsChanged: (Boolean) -> Unit,
    reminder: ReminderSchedule,
    systemNotificationsAllowed: Boolean,
    onReminderChanged: (ReminderSchedule) -> Unit,
    onPickReminderTime: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
) {
    // Because remember is keyed on currentTheme, a new value from the caller rebuilds this state
    // and replaces the last tap. For example, after a tap sets "dark" here, a caller passing a
    // different currentTheme resets the state to that value. While currentTheme stays the same,
    // the tapped value is kept.
    var theme by remember(currentTheme) { mutableStateOf(currentTheme) }
    // The timer switch works the same way: a tap flips it at once, and a changed
    // notificationsEnabled from the caller resets it.
    var timerNotifications by remember(notificationsEnabled) { mutableStateOf(notificationsEnabled) }

    // innerPadding is applied before the background and scroll so the content clears the top bar.
    // The padding(16.dp) after verticalScroll pads the scrolled content rather than the viewport.
    Scaffold(
        topBar = { AceTopBar(title = "Settings", onBack = onBack) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each section is a SectionLabel above an AceCard, spaced 12.dp apart by the column's
            // spacedBy.
            SectionLabel(text = "Appearance")
            AceCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 6.dp)) {
                // One row is drawn per option, and a row is selected when its stored value equals
                // the local theme. A theme value that matches none of the three leaves every row
                // unselected.
                themeOptions.forEach { option ->
                    val selected = option.value == theme
                    // selectable makes the whole row the click target and announces it as a radio
                    // button. The local theme is set before onThemeSelected, so the new selection
                    // shows even if the caller is slow to answer.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = {
                                    theme = option.value
                                    onThemeSelected(option.value)
                                },
                            )
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The badge turns AceRed for the chosen option and stays AccentIndigo for
                        // the others, so colour and radio agree.
                        IconBadge(icon = option.icon, accentColor = if (selected) AceRed else AccentIndigo, size = 36.dp)
                        Spacer(Modifier.width(14.dp))
                        SettingText(option.label, option.description, Modifier.weight(1f))
                        // With onClick = null the radio only shows the state, and a tap is handled
                        // once, by the row's selectable.
                        RadioButton(
                            selected = selected,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = AceRed),
                        )
                    }
                }
            }

            SectionLabel(text = "Notifications")
            AceCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp)) {
                // Local state changes first and then onNotificationsChanged is called, matching
                // the order used for the theme.
                SwitchRow(
                    icon = PhosphorIcons.Regular.Timer,
                    accent = AccentBlue,
                    title = "Timer notifications",
                    description = "Show the running timer with pause and resume",
                    checked = timerNotifications,
                    onCheckedChange = {
                        timerNotifications = it
                        onNotificationsChanged(it)
                    },
                )
            }

            SectionLabel(text = "Daily reminder")
            AceCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp)) {
                // The switch shows reminder.enabled and only sends reminder.copy(enabled = it)
                // upward. Until the caller supplies the new schedule, the switch stays where it
                // was.
                SwitchRow(
                    icon = PhosphorIcons.Regular.Bell,
                    accent = AccentAmber,
                    title = "Remind me to track",
                    description = "A notification on the chosen days",
                    checked = reminder.enabled,
                    onCheckedChange = { onReminderChanged(reminder.copy(enabled = it)) },
                )
                // The day chips and the time row stay visible and usable even when the reminder is
                // disabled.
                Spacer(Modifier.height(12.dp))
                Text("Days", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                // horizontalScroll lets all seven chips stay reachable when they are wider than
                // the card.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // DayOfWeek.values() runs from MONDAY to SUNDAY, so chips always start on
                    // Monday, while each label uses the device locale's short name.
                    DayOfWeek.values().forEach { day ->
                        val selected = day in reminder.days
                        // A tap toggles the day's membership. For example, with days {MONDAY,
                        // FRIDAY}, tapping FRIDAY sends {MONDAY}, and tapping SUNDAY sends
                        // {MONDAY, FRIDAY, SUNDAY}. Like the switch, the chip only changes once
                        // the caller passes back the new schedule.
                        FilterChip(
                            selected = selected,
                            onClick = {
                                onReminderChanged(reminder.copy(days = if (selected) reminder.days - day else reminder.days + day))
                            },
                            label = { Text(day.getDisplayName(TextStyle.SHORT, Locale.getDefault())) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = AceRed.copy(alpha = 0.18f),
                                selectedLabelColor = MaterialTheme.colorScheme.onSurface,
                            ),
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Time",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The button only shows the time. Tapping it calls onPickReminderTime, and
                    // nothing here changes hour or minute.
                    OutlinedButton(onClick = onPickReminderTime) {
                        Icon(PhosphorIcons.Regular.Clock, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        // %02d pads each part to two digits, so hour 7 and minute 5 read "07:05".
                        Text(
                            String.format(Locale.getDefault(), "%02d:%02d", reminder.hour, reminder.minute),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // Blocked app notifications silence both the reminder and the timer notification.
            if (!systemNotificationsAllowed) {
                // The card explains the block and offers a button that leaves the choice to
                // onOpenNotificationSettings.
                AceCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp)) {
                    Text(
                        "Notifications are turned off for this app in the system settings, so reminders can't be shown.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(onClick = onOpenNotificationSettings) {
                        Text("Open notification settings", color = AceRed, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Puts a bold title over a muted description. Callers pass weight(1f), so the text takes the width
 * left between the badge and the trailing control.
 */
@Composable
private fun SettingText(title: String, description: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Lays out a badge, text and switch in one row. It holds no state: checked comes in, and each
 * toggle goes out through onCheckedChange, so the caller decides whether the switch moves.
 */
@Composable
private fun SwitchRow(
    icon: ImageVector,
    accent: Color,
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row toggles, so the switch itself takes no clicks of its own.
    Row(
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon = icon, accentColor = accent, size = 36.dp)
        Spacer(Modifier.width(14.dp))
        // The weighted text pushes the switch to the end of the row whatever the title length.
        SettingText(title, description, Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = AceRed),
        )
    }
}
