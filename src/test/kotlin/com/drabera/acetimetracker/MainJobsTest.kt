/*
 * Robolectric UI tests. The first test starts from LoginActivity's demo entry and follows the
 * intent it starts into MainActivity. It checks the dashboard tiles against the seeded demo
 * entries, the tabs, every drawer row and the logout dialog. A pure test pins down TimesheetStats'
 * streak and time-sum rules. A third test hosts TodayScreen inside AboutActivity and changes a
 * SyncStatus held in Compose state, to check the banner and its Retry button.
 */
package com.drabera.acetimetracker

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.TimesheetStats
import com.drabera.acetimetracker.data.sync.SyncStatus
import com.drabera.acetimetracker.ui.activity.AboutActivity
import com.drabera.acetimetracker.ui.activity.CategoriesActivity
import com.drabera.acetimetracker.ui.activity.LoginActivity
import com.drabera.acetimetracker.ui.activity.MainActivity
import com.drabera.acetimetracker.ui.activity.SettingsActivity
import com.drabera.acetimetracker.ui.screen.TodayScreen
import com.drabera.acetimetracker.util.Resource
import com.drabera.acetimetracker.util.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MainJobsTest {
    /**
     * The rule owns no activity; each test builds its activities through Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The two tabs are siblings, so requiring the other tab's text picks the tab rather than the
     * same word elsewhere, such as the "Today" tile label.
     */
    private fun tab(name: String) =
        compose.onNode(hasText(name) and hasAnySibling(hasText(if (name == "Reports") "Today" else "Reports"))).performClick()

    /**
     * The value and its label must share a parent, so a number shown elsewhere does not match.
     */
    private fun tile(value: String, label: String) = compose.onNode(hasText(value) and hasAnySibling(hasText(label))).assertExists()

    @Test
    fun demoSignInShowsDashboardDrawerAndLogsOut() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Scrolls first so the button is on screen at this window size before clicking.
        compose.onNodeWithText("Explore the demo").performScrollTo().performClick()
        // Robolectric records the started intent without launching it, so the test builds
        // MainActivity from that intent.
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        compose.waitText("Development")
        screenshot(main, "main-today")
        // Seeded: 5.5 h two days ago, 3 h yesterday, 2 h today.
        val today = LocalDate.now()
        val monday = LocalDate.parse(TimeUtils.startOfWeek())
        // Only seeded days from this week's start onward count. If today is the week's first day,
        // only 120 min (7,200,000 ms) counts; from its third day on, all 630 min count.
        val week = listOf(today.minusDays(2) to 330L, today.minusDays(1) to 180L, today to 120L)
            .filter { !it.first.isBefore(monday) }.sumOf { it.second } * 60_000L
        tile("2h", "Today")
        // The expected text uses the app's own formatter, so it matches whatever format that
        // produces.
        tile(TimeUtils.formatDurationShort(week), "This week")
        // The three seeded consecutive days make a streak of 3.
        tile("3", "Day streak")

        compose.onNodeWithText("See all").performClick()
        assertEquals(CategoriesActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        compose.onNodeWithText("Start session").performClick()
        compose.onNodeWithText("What are you working on?").assertExists()
        tab("Reports")
        compose.onNodeWithText("See where your time goes").assertExists()
        tab("Today")

        // Every drawer row: the screens switch in place (back returns to Today), the rest are activities.
        listOf(
            "Log time" to "Select Category", "Today" to "Day streak", "Profile" to "My Profile",
            "Timesheet" to "Verified offline demo login flow", "Timer" to "What are you working on?", "My progress" to "Goal progress",
            "Categories" to CategoriesActivity::class.java.name, "Settings" to SettingsActivity::class.java.name,
            "About" to AboutActivity::class.java.name,
        ).forEach { (item, shows) ->
            compose.onNodeWithContentDescription("Open menu").performClick()
            if (item == "Timesheet") screenshot(main, "main-drawer")
            // Drawer rows are found by a sibling row ("About", or "Settings" for About itself),
            // since the same words appear as tabs and headings.
            compose.onNode(hasText(item) and hasAnySibling(hasText(if (item == "About") "Settings" else "About"))).performClick()
            // An expected value containing '.' is an activity class name; any other is text shown
            // by a screen inside MainActivity.
            if ('.' in shows) assertEquals(shows, shadowOf(main).nextStartedActivity.component?.className)
            else compose.waitText(shows)
            // "Today" needs no back press because it is the screen already shown.
            if ('.' !in shows && item != "Today") main.onBackPressedDispatcher.onBackPressed()
        }
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.onNodeWithText("Log out").performClick()
        compose.onNodeWithText("Log out?").assertExists()
        // The confirm button is the "Log out" inside a dialog, as opposed to the drawer row
        // clicked above.
        compose.onNode(hasText("Log out") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // A new repository instance also sees no session, so logout cleared the stored state, not
        // just in-memory state.
        assertFalse(AuthRepository().isAuthenticated())
    }

    /**
     * An entry with only a start date and a duration, one minute by default.
     */
    private fun e(date: String, ms: Long = 60_000L) = TimesheetEntry(startDate = date, timeSpent = ms)

    @Test
    fun todayWeekAndStreakRules() {
        // The list has the reference day, two entries on the day before it (30 s and -5 s) and the
        // day before that. After a one-day gap comes another entry, and one sits in the previous
        // month.
        val entries = listOf(
            e("2024-03-01"), e("2024-02-29", 30_000L), e("2024-02-29", -5_000L), e("2024-02-28"), e("2024-02-26"), e("2024-01-31"),
        )
        assertEquals(3, TimesheetStats.currentStreakDays(entries, "2024-03-01"))
        // One day after the last entry the streak still counts 3; two days after, it is 0.
        assertEquals(3, TimesheetStats.currentStreakDays(entries, "2024-03-02"))
        assertEquals(0, TimesheetStats.currentStreakDays(entries, "2024-03-03"))
        // An entry on the day before the reference day counts as a streak of 1 even with none on
        // that day, here across a month end and below across a year end.
        assertEquals(1, TimesheetStats.currentStreakDays(entries, "2024-02-01"))
        assertEquals(1, TimesheetStats.currentStreakDays(listOf(e("2023-12-31")), "2024-01-01"))
        // A date not in ISO form gives a streak of 0.
        assertEquals(0, TimesheetStats.currentStreakDays(entries, "01/03/2024"))
        // The -5 s entry is left out: 30,000 ms, not 25,000.
        assertEquals(30_000L, TimesheetStats.millisOn(entries, "2024-02-29"))
        // 60,000 + 30,000 + 60,000 for the three days on or after the start, with the negative
        // entry again left out.
        assertEquals(150_000L, TimesheetStats.millisOnOrAfter(entries, "2024-02-28"))
    }

    @Test
    fun syncStatusShowsPendingAndErrorWithRetry() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Held in Compose state, so each assignment below recomposes the screen.
        var status by mutableStateOf<SyncStatus?>(SyncStatus(pendingCount = 2))
        var retries = 0
        // AboutActivity serves only as a host; setContent replaces its own screen.
        activity.setContent {
            // The last lambda is the retry action; the other callbacks do nothing.
            TodayScreen(emptyList(), Resource.Success(emptyList()), status, {}, {}, { retries++ })
        }
        compose.onNodeWithText("2 change(s) waiting to sync").assertExists()
        compose.onNodeWithText("Retry").performClick()
        assertEquals(1, retries)
        status = SyncStatus(error = "Offline; showing saved data")
        compose.onNodeWithText("Offline; showing saved data").assertExists()
        status = SyncStatus(demo = true)
        // A demo status shows no Retry button.
        compose.onNodeWithText("Retry").assertDoesNotExist()
    }
}
