/*
 * Two screens share string navigation keys, which are a Destination name or "Reports", passed
 * through onNavigate. MainScreen wraps any screen in a modal drawer, a Scaffold that adds
 * HomeBottomBar only for the four tab keys, and a log-out confirmation dialog. The drawer's open
 * or closed state and the dialog flag are the only state it holds. The caller's content gets a
 * callback that opens the same drawer the rows close. TodayScreen is a stateless home tab that
 * derives every figure from the entries, the categories Resource and the sync status it is given,
 * and it reports taps through its callbacks.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CalendarBlank
import com.adamglin.phosphoricons.regular.ChartPie
import com.adamglin.phosphoricons.regular.Clock
import com.adamglin.phosphoricons.regular.FileText
import com.adamglin.phosphoricons.regular.Flame
import com.adamglin.phosphoricons.regular.Folder
import com.adamglin.phosphoricons.regular.Gear
import com.adamglin.phosphoricons.regular.House
import com.adamglin.phosphoricons.regular.Info
import com.adamglin.phosphoricons.regular.Plus
import com.adamglin.phosphoricons.regular.Timer
import com.adamglin.phosphoricons.regular.User
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.repository.TimesheetStats
import com.drabera.acetimetracker.data.sync.SyncStatus
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.components.HomeBottomBar
import com.drabera.acetimetracker.ui.components.SectionLabel
import com.drabera.acetimetracker.ui.components.StatTile
import com.drabera.acetimetracker.ui.theme.AccentAmber
import com.drabera.acetimetracker.ui.theme.AccentBlue
import com.drabera.acetimetracker.ui.theme.AceRed
import com.drabera.acetimetracker.util.Resource
import com.drabera.acetimetracker.util.TimeUtils
import kotlinx.coroutines.launch

/** The drawer's rows; Logout follows them with its own icon and label. */
private val drawerItems = listOf(
    DrawerItem("Log time", PhosphorIcons.Regular.Plus, Destination.LogEntry),
    DrawerItem("Today", PhosphorIcons.Regular.House, Destination.Today),
    DrawerItem("Profile", PhosphorIcons.Regular.User, Destination.Profile),
    DrawerItem("Categories", PhosphorIcons.Regular.Folder, Destination.Categories),
    DrawerItem("Timesheet", PhosphorIcons.Regular.FileText, Destination.Timesheet),
    DrawerItem("Timer", PhosphorIcons.Regular.Timer, Destination.Timer),
    DrawerItem("My progress", PhosphorIcons.Regular.ChartPie, Destination.MyProgress),
    DrawerItem("Settings", PhosphorIcons.Regular.Gear, Destination.Settings),
    DrawerItem("About", PhosphorIcons.Regular.Info, Destination.About),
)

/** The bottom bar's tabs; the other screens show without it. */
private val bottomTabs = listOf("Today", "Timer", "Timesheet", "Reports")

/**
 * The navigation drawer over every Destination, the bottom bar on the four tabs and the log-out
 * confirmation around [content]. Screens are keyed by Destination name or "Reports"; [content] gets a callback opening the drawer.
 */
@Composable
fun MainScreen(
    selected: String,
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
    content: @Composable (openDrawer: () -> Unit) -> Unit,
) {
    // The drawer starts closed, and this one state object is driven both by the drawer rows and by
    // the openDrawer callback handed to content.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Opening and closing the drawer run in coroutines launched from this composition-bound scope,
    // so click handlers return at once. In fromDrawer the action runs right after the close is
    // launched and does not wait for the drawer animation.
    val scope = rememberCoroutineScope()
    // This uses plain remember rather than rememberSaveable, so an activity recreation such as a
    // rotation drops an open confirmation dialog.
    var confirmLogout by remember { mutableStateOf(false) }
    // Each row closes the drawer before it acts.
    val fromDrawer: (() -> Unit) -> Unit = { action ->
        scope.launch { closeMainDrawer(drawerState) }
        action()
    }

    // The drawer wraps the whole Scaffold, so when it opens it covers the bottom bar as well as
    // the content.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Scrolling lets the header, the nine rows and the log-out row stay reachable on
                // short screens.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
                    // The app-bar title slot is reused as the drawer header, so both places show
                    // the same logo and name.
                    Box(Modifier.padding(16.dp)) { MainScreenSlots.appBarTitle() }
                    // A row is highlighted when its Destination name equals selected. On the
                    // "Reports" tab no Destination row matches, so no row is highlighted.
                    drawerItems.forEach { item ->
                        NavigationDrawerItem(
                            label = { Text(item.title) },
                            icon = { Icon(item.icon, contentDescription = null) },
                            selected = item.destination.name == selected,
                            onClick = { fromDrawer { onNavigate(item.destination.name) } },
                        )
                    }
                    // The log-out row is never shown as selected and never calls onLogout
                    // directly. It only raises the confirmation flag.
                    NavigationDrawerItem(
                        label = MainScreenSlots.logOutEntryLabel,
                        icon = MainScreenSlots.logOutEntryIcon,
                        selected = false,
                        onClick = { fromDrawer { confirmLogout = true } },
                    )
                }
            }
        },
    ) {
        // The bottom bar appears only for the four tab keys. For example, "Timer" gets the bar and
        // "Profile" does not. The Scaffold padding is applied to the content box so content is not
        // drawn under the bar.
        Scaffold(
            bottomBar = { if (selected in bottomTabs) HomeBottomBar(onNavigate = onNavigate, selected = selected) },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                // The callback given to content launches the drawer opening in the same scope, so
                // a screen such as TodayScreen can open the drawer from its own top bar.
                content { scope.launch { openMainDrawer(drawerState) } }
            }
        }
    }

    // The dialog is composed after and outside the drawer, so it draws over it. Every exit clears
    // the flag, and Confirm clears it before calling onLogout.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            icon = MainScreenSlots.logOutDialogIcon,
            title = MainScreenSlots.logOutDialogTitle,
            text = MainScreenSlots.logOutDialogText,
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; onLogout() }, content = MainScreenSlots.logOutDialogConfirm)
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }, content = MainScreenSlots.logOutDialogCancel)
            },
        )
    }
}

/**
 * The home tab with today's and this week's time, the streak, the session actions, the sync status
 * and the categories with today's hours. onNavigate takes the same keys as MainScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodayScreen(
    entries: List<TimesheetEntry>,
    categoriesState: Resource<List<Category>>?,
    syncStatus: SyncStatus?,
    onMenuClick: () -> Unit,
    onNavigate: (String) -> Unit,
    onRetrySync: () -> Unit,
) {
    // Today is read again on every recomposition, so a recomposition after midnight counts against
    // the new day.
    val today = TimeUtils.today()
    // Only Success yields categories, while Loading, Error and null give an empty list. The
    // indicator and error text below cover those cases.
    val categories = (categoriesState as? Resource.Success)?.data.orEmpty()
    // Only entries whose startDate equals today feed the per-category map, which is looked up by
    // category name in each row.
    val hoursToday = TimesheetStats.hoursByCategory(entries.filter { it.startDate == today })

    // The screen has its own top bar, and its menu button calls onMenuClick.
    Scaffold(
        topBar = {
            TopAppBar(
                title = MainScreenSlots.appBarTitle,
                navigationIcon = { IconButton(onClick = onMenuClick, content = MainScreenSlots.menuIcon) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each of the three tiles has weight 1f, so each takes a third of the row whatever its
            // text length.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This is the total for entries on today, formatted in short duration form.
                StatTile("Today", TimeUtils.formatDurationShort(TimesheetStats.millisOn(entries, today)), PhosphorIcons.Regular.Clock, AceRed, Modifier.weight(1f))
                // The weekly figure counts entries from TimeUtils.startOfWeek onward.
                StatTile("This week", TimeUtils.formatDurationShort(TimesheetStats.millisOnOrAfter(entries, TimeUtils.startOfWeek())), PhosphorIcons.Regular.CalendarBlank, AccentBlue, Modifier.weight(1f))
                // The streak is shown as a bare count with no unit formatting.
                StatTile("Day streak", TimesheetStats.currentStreakDays(entries, today).toString(), PhosphorIcons.Regular.Flame, AccentAmber, Modifier.weight(1f))
            }
            // The two buttons share the row equally. Start session opens the Timer destination and
            // Add time opens LogEntry.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { onNavigate(Destination.Timer.name) }, Modifier.weight(1f), content = MainScreenSlots.startSessionButtonContent)
                OutlinedButton(onClick = { onNavigate(Destination.LogEntry.name) }, Modifier.weight(1f), content = MainScreenSlots.addTimeButtonContent)
            }

            // Shown while rows wait to upload or the last sync failed.
            if (syncStatus != null && (syncStatus.pendingCount > 0 || syncStatus.error != null)) {
                // The error text takes precedence over the count. With pendingCount 3 and no error
                // the card reads "3 change(s) waiting to sync" in the muted color. With any error
                // it shows that message in the error color, even when changes are pending.
                AceCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            syncStatus.error ?: "${syncStatus.pendingCount} change(s) waiting to sync",
                            Modifier.weight(1f),
                            color = if (syncStatus.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Retry calls the same onRetrySync whether the card shows pending changes
                        // or an error.
                        TextButton(onClick = onRetrySync) { Text("Retry") }
                    }
                }
            }

            // The weighted label pushes "See all" to the row's end, and that button opens the
            // Categories destination.
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("Categories", Modifier.weight(1f))
                TextButton(onClick = { onNavigate(Destination.Categories.name) }, content = MainScreenSlots.seeAllButtonContent)
            }
            // Loading and Error exclude each other. A null state shows neither and lists no
            // categories.
            if (categoriesState is Resource.Loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (categoriesState is Resource.Error) Text(categoriesState.message, color = MaterialTheme.colorScheme.error)
            // A category with no entries today gets 0f rather than being skipped.
            categories.forEach { category ->
                AceCard(Modifier.fillMaxWidth()) {
                    CategoryProgressRow(category, hoursToday[category.name] ?: 0f)
                }
            }
            // Create category navigates to the same Categories destination as "See all" and does
            // not open a form here.
            OutlinedButton(
                onClick = { onNavigate(Destination.Categories.name) },
                modifier = Modifier.fillMaxWidth(),
                content = MainScreenSlots.createCategoryButtonContent,
            )
        }
    }
}
