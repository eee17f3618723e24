/*
 * Drives manual time entry and the timesheet history through MainActivity's Compose UI for a
 * freshly created account. Data is seeded and checked through CategoryRepository and
 * TimesheetRepository, whose callbacks await turns into plain values. The tests walk through the
 * UI with tap, which picks the topmost on-screen node, and with helpers for the time and date
 * pickers. The first test fills the log form, including its error messages and a photo picked
 * through the activity result. The second checks ordering, period filters, the full-screen photo,
 * delete, edit and "Track again".
 */
package com.drabera.acetimetracker

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.repository.CategoryRepository
import com.drabera.acetimetracker.data.repository.TimesheetRepository
import com.drabera.acetimetracker.ui.activity.MainActivity
import com.drabera.acetimetracker.util.Resource
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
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
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Jobs 7 (log a time entry) and 8 (timesheet history), signed in to a stand-in account. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TimesheetJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * today is fixed when the class is created, so every comparison in a test uses the same day.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val today = LocalDate.now()
    /**
     * The 10th of the previous month always exists. Because it lies in an earlier month, it is
     * never today and never in "This Month", whatever day the tests run.
     */
    private val lastMonth = today.minusMonths(1).withDayOfMonth(10)

    @Before
    fun cleanBackend() = freshBackend()

    /**
     * Starts the call and ignores Loading, then polls up to 500 times at 10 ms while running the
     * main looper. An Error, or no result at all, fails the cast and so fails the test.
     */
    private fun <T> await(start: ((Resource<T>) -> Unit) -> Unit): T {
        var result: Resource<T>? = null
        start { if (it !is Resource.Loading) result = it }
        repeat(500) { if (result == null) { Thread.sleep(10); idle() } }
        return (result as Resource.Success).data
    }

    private fun signIn(vararg categories: String): String {
        // nanoTime makes each email unique, so the accounts created in one run do not clash.
        val task = FirebaseAuth.getInstance().createUserWithEmailAndPassword("t3-${System.nanoTime()}@example.com", "secret1")
        while (!task.isComplete) Thread.sleep(10)
        val uid = task.result.user!!.uid
        // Each category is awaited before the next is added, so they are created in the order
        // given.
        categories.forEach { name -> await<String> { CategoryRepository().addCategory(uid, Category(name = name), it) } }
        return uid
    }

    private fun entries(uid: String) = await<List<TimesheetEntry>> { TimesheetRepository().fetchTimesheets(uid, it) }

    /** The topmost on-screen node with [text] (the closed drawer holds same-named rows off screen). */
    private fun tap(text: String) {
        val nodes = compose.onAllNodesWithText(text)
        // Nodes in the closed drawer lie left of the screen. Keeping left >= 0 leaves only visible
        // nodes, and minBy throws if none remain.
        val found = nodes.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.left >= 0f }
        nodes[found.minBy { it.value.boundsInRoot.top }.index].performClick()
        compose.waitForIdle()
    }

    private fun pickHour(field: String, hour: Int) {
        compose.onNodeWithText(field).performClick()
        // The clock dial's hour positions are found by the content description "<hour> hours".
        compose.onNodeWithContentDescription("$hour hours").performClick()
        compose.onNodeWithText("OK").performClick()
    }

    private fun pickDate(field: String, date: LocalDate) {
        compose.onNodeWithText(field).performClick()
        // One step back from the month the picker opens on; the only date picked here, lastMonth,
        // is always in that month.
        compose.onNodeWithContentDescription("Change to previous month").performClick()
        // The label is formatted in the US locale so it matches the picker's day text whatever the
        // machine's locale.
        compose.onNodeWithText(date.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US))).performClick()
        compose.onNodeWithText("OK").performClick()
    }

    private fun top(node: SemanticsNodeInteraction) = node.fetchSemanticsNode().boundsInRoot.top

    @Test
    fun logTwoEntriesWithErrorsAndAPhoto() {
        val uid = signIn("Writing", "Coding")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap("Add time")
        // Saving the empty form shows the category error first.
        tap("Save entry")
        compose.onNodeWithText("Please select a category").assertExists()

        tap("Select Category")
        tap("Writing")
        pickHour("Start time", 11)
        // An end at 9 before a start at 11 is rejected. Moving the end to 13 makes 2 h, which is
        // the 7_200_000 ms checked below.
        pickHour("End time", 9)
        tap("Save entry")
        compose.onNodeWithText("End time must be after the start time").assertExists()
        pickHour("End time", 13)
        compose.onNodeWithText("Description").performTextReplacement("Draft chapter")
        tap("Add photo")
        // "Add photo" starts a GET_CONTENT request for a result; the next line answers it with the
        // generated PNG.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo()))
        compose.waitText("Photo uploaded")
        screenshot(activity, "timesheet-log-form")
        tap("Save entry")
        compose.waitText("Entry saved")
        // After a successful save the form is reset, so the category field shows its placeholder
        // again.
        compose.onNodeWithText("Select Category").assertExists()

        tap("Select Category")
        tap("Coding")
        pickDate("Start date", lastMonth)
        pickDate("End date", lastMonth)
        pickHour("Start time", 9)
        pickHour("End time", 10)
        // 9 to 10 on the same day gives the 3_600_000 ms expected for Coding.
        tap("Save entry")
        compose.waitText("Select Category")

        // Writing, dated today, comes before Coding, dated last month.
        val (writing, coding) = entries(uid)
        assertEquals(listOf("Writing", "Coding"), listOf(writing.category, coding.category))
        assertEquals(7_200_000L, writing.timeSpent)
        assertEquals("Draft chapter", writing.description)
        // The URL is the assertion's message, so a failure prints what was actually stored.
        assertTrue(writing.imageUrl, writing.imageUrl.startsWith("file:") && "storage-stand-in" in writing.imageUrl)
        assertEquals(listOf(lastMonth.toString(), "", 3_600_000L), listOf(coding.startDate, coding.imageUrl, coding.timeSpent))

        compose.onNodeWithContentDescription("Back").performClick()
        tap("Timesheet")
        compose.onNodeWithText("Draft chapter").assertExists()
        compose.onNodeWithContentDescription("Photo attached to Writing entry").assertExists()
        compose.onNodeWithText("Coding").assertExists()
    }

    @Test
    fun historyFiltersEditsDeletesRepeatsAndShowsPhoto() {
        val uid = signIn("Coding", "Reading")
        val t = today.toString()
        // Each entry is saved through the repository and awaited before the next. One is dated
        // last month, and only Coding carries a photo.
        listOf(
            TimesheetEntry("", uid, "Coding", t, "09:00", t, "10:00", 3_600_000L, photo().toString(), "Standup"),
            TimesheetEntry("", uid, "Writing", lastMonth.toString(), "08:00", lastMonth.toString(), "09:30", 5_400_000L, "", "Old notes"),
            TimesheetEntry("", uid, "Reading", t, "14:00", t, "15:00", 3_600_000L, "", "Paper"),
        ).forEach { entry -> await<Unit> { TimesheetRepository().saveTimesheetEntry(uid, entry, it) } }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap("Timesheet")
        compose.waitText("Old notes")
        screenshot(activity, "timesheet-history")
        // Expected from top to bottom: today at 14:00, today at 09:00, then last month.
        val order = listOf("Paper", "Standup", "Old notes").map { top(compose.onNodeWithText(it)) }
        assertEquals(order.sorted(), order)

        tap("Today")
        // Today: the two one-hour entries, making 2 entries and 2h.
        compose.onNodeWithText("2 entries · 2h").assertExists()
        compose.onNodeWithText("Old notes").assertDoesNotExist()
        tap("This Month")
        compose.onNodeWithText("Old notes").assertDoesNotExist()
        tap("All Time")
        // All Time: 1h + 1h + 1h 30m = 3h 30m.
        compose.onNodeWithText("3 entries · 3h 30m").assertExists()

        compose.onNodeWithContentDescription("Photo attached to Coding entry").performClick()
        // Tapping the full-screen photo closes it.
        compose.onNodeWithContentDescription("Full screen photo").assertExists().performClick()
        compose.onNodeWithContentDescription("Full screen photo").assertDoesNotExist()

        // Index 2 is the third card, "Old notes", given the order checked above; the first try is
        // cancelled and the second deletes it.
        compose.onAllNodesWithContentDescription("Delete entry")[2].performClick()
        compose.onNodeWithText("Delete entry?").assertExists()
        tap("Cancel")
        compose.onNodeWithText("Old notes").assertExists()
        compose.onAllNodesWithContentDescription("Delete entry")[2].performClick()
        tap("Delete")
        compose.waitText("Entry deleted")
        compose.onNodeWithText("Old notes").assertDoesNotExist()
        // The repository agrees with the screen: only the two entries from today remain, 14:00
        // first.
        assertEquals(listOf("Reading", "Coding"), entries(uid).map { it.category })

        // Index 0 is the top card, "Paper".
        compose.onAllNodesWithContentDescription("Edit entry")[0].performClick()
        compose.onNodeWithText("Edit entry").assertExists()
        compose.onNodeWithText("Description").performTextReplacement("Paper review")
        tap("Save changes")
        compose.waitText("Entry updated")
        val edited = entries(uid)
        assertEquals(listOf("Paper review", "Standup"), edited.map { it.description })
        // Changing only the description leaves the time spent as it was.
        assertEquals(3_600_000L, edited[0].timeSpent)

        compose.onNodeWithContentDescription("Back").performClick()
        tap("Timesheet")
        // Index 1 is the Coding entry. "Track again" starts the timer at once, so Pause shows,
        // with Coding selected as the category.
        compose.onAllNodesWithContentDescription("Track again")[1].performClick()
        compose.onNodeWithContentDescription("Pause").assertExists()
        screenshot(activity, "timesheet-repeat")
        compose.onNode(hasText("Coding") and isSelected()).assertExists()
    }
}
