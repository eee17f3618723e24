/*
 * Checks that local writes reach Firestore and that remote changes come back, by reading both the
 * UI and the local pending-row table through DurableStore. Documents written straight to Firestore
 * play the part of another device. The tests also check that the repositories report Loading and
 * then Success, that unknown remote fields survive an update, and that the demo account is seeded
 * locally but never uploads. waitFor and done block the test while running the main looper, so
 * queued callbacks and task completions get the chance to finish.
 */
package com.drabera.acetimetracker

import android.content.Context
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.drabera.acetimetracker.data.local.DurableStore
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.CategoryRepository
import com.drabera.acetimetracker.data.repository.TimesheetRepository
import com.drabera.acetimetracker.ui.activity.MainActivity
import com.drabera.acetimetracker.util.Resource
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SyncTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * This is a getter, so each use asks ApplicationProvider again instead of keeping a context
     * from before the runner set it up.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val firestore get() = FirebaseFirestore.getInstance()
    // OfflineData's database, to see the pending rows.
    private val store by lazy { DurableStore(context) }

    @Before
    fun cleanBackend() = freshBackend()

    @After
    fun close() = store.close()

    /**
     * Polls for up to 5 s. Each poll first runs due main-looper work, so callbacks posted there
     * can land before check() looks at the state.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(5_000) {
        idle()
        check()
    }

    /**
     * Waits for the task to complete, then reads result, which throws if the task failed.
     */
    private fun <T> Task<T>.done(): T = also { task -> waitFor { task.isComplete } }.result

    /**
     * Creating the account also signs it in, so the app's current user is this uid. The !! fails
     * the test if no user comes back.
     */
    private fun signIn(email: String) = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").done().user!!.uid

    /**
     * Categories live under each user's own document, not in a shared collection.
     */
    private fun categories(uid: String) = firestore.collection("users").document(uid).collection("categories")

    /**
     * Entries sit in one top-level collection and are told apart only by the userId field, so this
     * query never returns another user's entry.
     */
    private fun remoteEntries(uid: String) = firestore.collection("timesheetEntries").whereEqualTo("userId", uid).get().done().documents

    @Test
    fun signedInUserSeesRemoteEntryAndDeletionUploads() {
        val uid = signIn("sync@example.com")
        // Written straight to Firestore, bypassing the repository, as another device would; the
        // app learns of it only by reading the backend.
        val entry = TimesheetEntry(userId = uid, category = "Reading", startDate = LocalDate.now().toString(), startTime = "09:00", description = "From the tablet")
        firestore.collection("timesheetEntries").document("tablet1").set(entry).done()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The bottom bar's tab (the closed drawer holds another "Timesheet").
        compose.onNode(hasText("Timesheet") and hasAnySibling(hasText("Reports"))).performClick()
        // The entry shows up asynchronously, after MainActivity's timesheet has read it from the
        // backend.
        waitFor { compose.onAllNodesWithText("From the tablet").fetchSemanticsNodes().isNotEmpty() }
        screenshot(main, "sync-timesheet")
        // The icon only opens a confirmation dialog; the "Delete" button on the next line confirms
        // it.
        compose.onNodeWithContentDescription("Delete entry").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor { compose.onAllNodesWithText("From the tablet").fetchSemanticsNodes().isEmpty() }
        // Both must hold: the deletion has left this user's pending rows and has also reached the
        // server.
        waitFor { store.pending(uid).isEmpty() && remoteEntries(uid).isEmpty() }
    }

    @Test
    fun entriesAndCategoriesUploadAndMergeBack() {
        val uid = signIn("entries@example.com")
        val repo = TimesheetRepository()
        val results = mutableListOf<Resource<Unit>>()
        // The entry claims userId "someone", yet the query under uid finds it further down. The
        // upload is filed under the uid passed to saveTimesheetEntry, not the one inside the
        // entry.
        repo.saveTimesheetEntry(uid, TimesheetEntry(userId = "someone", category = "Dev", startDate = "2024-05-01"), results::add)
        // Loading arrives synchronously, before saveTimesheetEntry returns; Success comes later,
        // so exactly one result is present here.
        assertEquals(Resource.Loading, results.single())
        // Two results alone are not enough. The pending row must also be gone, so the write has
        // really been sent.
        waitFor { results.size == 2 && store.pending(uid).isEmpty() }
        assertEquals(Resource.Success(Unit), results[1])
        val uploaded = remoteEntries(uid).single()
        assertEquals("Dev", uploaded.getString("category"))

        // Another device adds an entry; another user's entry stays out.
        firestore.collection("timesheetEntries").document("remote").set(TimesheetEntry(userId = uid, category = "Remote", startDate = "2024-05-02")).done()
        // Uses userId "other", so the fetch must leave it out; the expected size of 2 below counts
        // it out.
        firestore.collection("timesheetEntries").document("foreign").set(TimesheetEntry(userId = "other", category = "Foreign")).done()
        var latest: List<TimesheetEntry>? = null
        repo.fetchTimesheets(uid) { if (it is Resource.Success) latest = it.data }
        waitFor { latest?.size == 2 }
        // The expected order puts the entry with the later start date, "remote", before the
        // uploaded "Dev" one. The uploaded entry keeps the document id Firestore gave it.
        assertEquals(listOf("remote" to "Remote", uploaded.id to "Dev"), latest!!.map { it.id to it.category })
        // Fetching merges the remote rows in without queuing anything to upload.
        assertTrue(store.pending(uid).isEmpty())

        // A remote deletion removes the entry here.
        firestore.collection("timesheetEntries").document("remote").delete().done()
        // Reset so the wait below can only be met by the second fetch's result.
        latest = null
        repo.fetchTimesheets(uid) { if (it is Resource.Success) latest = it.data }
        // Size 1 means the remotely deleted document has also left the local list.
        waitFor { latest?.size == 1 }

        // Categories come back from their fields and go up merged, keeping fields the app doesn't know.
        val doc = categories(uid).document("c1")
        // "owner" is a field Category does not model, and goal is stored as the integer 2.
        doc.set(mapOf("name" to "Old", "goal" to 2, "owner" to "tablet")).done()
        var fetched: List<Category>? = null
        // An empty Success is skipped, so the wait lasts until the written document has been read.
        CategoryRepository().fetchCategories(uid) { if (it is Resource.Success && it.data.isNotEmpty()) fetched = it.data }
        waitFor { fetched != null }
        // The integer goal 2 reads back as 2f, and the document id "c1" becomes the category's id.
        assertEquals(Category("c1", "Old", goal = 2f), fetched!!.single())
        CategoryRepository().updateCategory(uid, fetched!!.single().copy(name = "New")) {}
        // Waits until the rename is both out of the queue and visible on the server.
        waitFor { store.pending(uid).isEmpty() && doc.get().done().getString("name") == "New" }
        // "owner" survives the update, so the upload merged its fields into the document instead
        // of replacing it.
        assertEquals("tablet", doc.get().done().getString("owner"))
    }

    @Test
    fun demoIsSeededAndNeverUploads() {
        AuthRepository().loginTestAccount {}
        // The demo account's id is fixed. Its data lives locally, and the assertions below check
        // that none of it appears remotely.
        val demo = AuthRepository.TEST_USER_ID
        val repo = CategoryRepository()
        var names: List<String>? = null
        repo.fetchCategories(demo) { if (it is Resource.Success) names = it.data.map(Category::name) }
        waitFor { names != null }
        // Four categories are seeded on the first fetch for the demo account, in this order.
        assertEquals(listOf("Design", "Development", "Documentation", "Testing"), names)
        var added: Resource<String>? = null
        repo.addCategory(demo, Category(name = "Demo only")) { added = it }
        waitFor { added is Resource.Success }
        // Even an explicit retry must queue and send nothing for the demo account.
        repo.retrySync(demo)
        val status = repo.observeSyncStatus(demo)
        waitFor { status.value?.demo == true }
        // Besides reporting demo, the status shows no pending work, although a category was added
        // just above.
        assertEquals(0, status.value!!.pendingCount)
        assertTrue(store.pending(demo).isEmpty())
        // Neither the seeded categories nor the added one reached Firestore.
        assertTrue(categories(demo).get().done().documents.isEmpty())
        assertTrue(remoteEntries(demo).isEmpty())

        // Writes for another account than the one signed in are refused.
        var other: Resource<Unit>? = null
        // The demo account is signed in, so writing for "someone" is refused with an Error instead
        // of being queued.
        TimesheetRepository().saveTimesheetEntry("someone", TimesheetEntry(category = "X")) { other = it }
        waitFor { other is Resource.Error }
        assertEquals("Account changed. Please sign in again.", (other as Resource.Error).message)
    }
}
