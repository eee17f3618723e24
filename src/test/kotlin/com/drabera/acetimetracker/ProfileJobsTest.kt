/*
 * Drives the profile screen of MainActivity under Robolectric with a Compose rule, and also checks
 * ProfileViewModel on its own. The signed-in test creates a Firebase user and its Firestore
 * document, opens the screen through openProfile, and then runs edit. edit opens the editor,
 * replaces the name and email, answers the photo picker through pick and saves. The test then
 * reads the document back. The demo test checks that an edit of the test account reaches
 * UserRepository but not Firestore or file storage. The last test hands the view model a
 * controllable uploader to check the save and stale-upload guards.
 */
package com.drabera.acetimetracker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.drabera.acetimetracker.data.model.UserProfile
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.UserRepository
import com.drabera.acetimetracker.ui.activity.MainActivity
import com.drabera.acetimetracker.ui.viewmodel.ProfileViewModel
import com.drabera.acetimetracker.util.Resource
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ProfileJobsTest {
    /**
     * createEmptyComposeRule launches nothing; each test builds its own activity with Robolectric,
     * and the rule finds that activity's Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A getter, so the application context is looked up on every use.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun cleanBackend() = freshBackend()

    /**
     * Waits up to 5 seconds through the compose rule for the task to complete and then returns its
     * result. Task.result throws if the task failed, so a failed backend call fails the test at
     * this point.
     */
    private fun <T> Task<T>.done(): T = also { task -> compose.waitUntil(5_000) { task.isComplete } }.result

    private fun openProfile(): MainActivity {
        // setup() takes the activity through creation to a resumed, visible state, so its Compose
        // content exists before the menu is clicked.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.onNodeWithText("Profile").performClick()
        compose.onNodeWithText("My Profile").assertExists()
        return main
    }

    /** Answers the system picker that "Change Photo" opens with [photo]. */
    private fun pick(main: Activity, photo: Uri) {
        compose.onNodeWithText("Change Photo").performClick()
        // Robolectric records the activity-for-result request instead of showing a picker. The
        // test checks that the request is a GET_CONTENT intent, then replies RESULT_OK with the
        // photo URI as data, just as a picker would.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
    }

    /** Edits name and email, picks [photo] through the system picker and saves. */
    private fun edit(main: Activity, name: String, email: String, photo: Uri) {
        compose.waitText("Edit Profile Details")
        compose.onNodeWithText("Edit Profile Details").performClick()
        compose.onNode(hasSetTextAction() and hasText("Display Name")).performTextReplacement(name)
        compose.onNode(hasSetTextAction() and hasText("Email Address")).performTextReplacement(email)
        pick(main, photo)
        // Waits for a node described as "Profile picture" to be composed after the pick, so that
        // Save is pressed only once the screen reflects the chosen photo.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Profile picture").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Save Changes").performClick()
        // Back on the profile, reloaded.
        compose.waitText("Edit Profile Details")
        compose.onNodeWithText(name).assertExists()
        compose.onNodeWithText(email).assertExists()
    }

    @Test
    fun signedInUserSeesAndEditsProfile() {
        // Creating the account also signs it in, so MainActivity opens the profile of this uid.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("pat@example.com", "secret1").done().user!!.uid
        val doc = FirebaseFirestore.getInstance().collection("users").document(uid)
        // minGoal is seeded here and checked after saving, so the save must keep fields that the
        // edit screen does not touch.
        doc.set(mapOf("displayName" to "Pat", "email" to "pat@example.com", "minGoal" to 2.0)).done()
        val main = openProfile()
        compose.waitText("Pat")
        compose.onNodeWithText("pat@example.com").assertExists()

        val picked = photo("me.png")
        edit(main, "Patricia", "patricia@example.com", picked)
        screenshot(main, "profile-edited")
        val saved = doc.get().done()
        assertEquals("Patricia", saved.getString("displayName"))
        assertEquals("patricia@example.com", saved.getString("email"))
        assertEquals(2.0, saved.getDouble("minGoal")!!, 0.0)
        // The picture went to the storage stand-in: the saved URL is its copy, not the picked file.
        val stored = File(Uri.parse(saved.getString("profilePictureUrl")).path!!)
        assertEquals("profile_pictures", stored.parentFile!!.name)
        // The copy sits in a profile_pictures directory and holds exactly the picked file's bytes.
        assertArrayEquals(File(picked.path!!).readBytes(), stored.readBytes())
    }

    @Test
    fun demoEditsItsInMemoryProfileWithoutUploading() {
        AuthRepository().loginTestAccount {}
        val main = openProfile()
        compose.onNodeWithText("Ace Tester").assertExists()
        val picked = photo("demo.png")
        edit(main, "Demo Ace", "demo@demo.example", picked)
        screenshot(main, "profile-demo")
        var profile: UserProfile? = null
        // profile is read on the next line without waiting, so this relies on fetchUserProfile
        // having called back with Success by then; any other result fails the cast.
        UserRepository().fetchUserProfile(AuthRepository.TEST_USER_ID) { profile = (it as Resource.Success).data }
        // For the test account the saved URL is the picked URI itself, with no copy made.
        assertEquals(picked.toString(), profile!!.profilePictureUrl)
        assertNull(FirebaseFirestore.getInstance().collection("users").document(AuthRepository.TEST_USER_ID).get().done().getString("displayName"))
        assertFalse(File(context.filesDir, "storage-stand-in").exists())
        // Puts back the name checked at the start and an empty picture URL, so the edit does not
        // stay in the test account's profile.
        UserRepository().updateUserProfile(AuthRepository.TEST_USER_ID, "Ace Tester", "test@demo.example", "") {}
    }

    @Test
    fun uploadErrorShows() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("err@example.com", "secret1").done()
        val main = openProfile()
        compose.waitText("Edit Profile Details")
        compose.onNodeWithText("Edit Profile Details").performClick()
        // The URI points at a file that is never created in cacheDir, so the upload has nothing to
        // read and the screen must show its upload error.
        pick(main, Uri.fromFile(File(context.cacheDir, "gone.png")))
        compose.waitText("Could not upload the profile photo. Please try again.")
        screenshot(main, "profile-upload-error")
    }

    @Test
    fun viewModelGuardsSaveAndStaleUploads() {
        // No user is signed in for this view model, so loading fails with the authentication
        // message.
        val signedOut = ProfileViewModel()
        signedOut.loadUserProfile()
        assertEquals("User not authenticated", (signedOut.userProfileState.value as Resource.Error).message)
        val uploads = mutableListOf<(Resource<String>) -> Unit>()
        // The uploader reports Loading at once and keeps its callback, so the test decides when
        // each upload finishes and in which order.
        val vm = ProfileViewModel(imageUploader = { _, callback -> callback(Resource.Loading); uploads += callback })
        vm.uploadProfilePicture(Uri.parse("file:///first"))
        vm.uploadProfilePicture(Uri.parse("file:///second"))
        // Save is refused while an upload is still pending.
        vm.updateUserProfile("A", "a@example.com", "")
        assertEquals("Please wait for the photo to finish uploading", (vm.updateProfileState.value as Resource.Error).message)
        // The first upload's late result is ignored: the state stays Loading because the second
        // upload is still pending.
        uploads[0](Resource.Success("old"))
        assertEquals(Resource.Loading, vm.uploadImageState.value)
        uploads[1](Resource.Success("new"))
        assertEquals("new", (vm.uploadImageState.value as Resource.Success).data)
        // With the upload done, the save passes the upload guard and stops at authentication
        // instead.
        vm.updateUserProfile("A", "a@example.com", "new")
        assertEquals("User not authenticated", (vm.updateProfileState.value as Resource.Error).message)
    }
}
