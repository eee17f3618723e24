/*
 * Tests the login screen under Robolectric against a backend reset by freshBackend before each
 * test. The tests cover sign-in with its blank and wrong-password errors, the demo entry,
 * registration with its validation errors, and the password-reset dialog. Each test builds
 * LoginActivity itself and drives it by on-screen text. Backend calls are awaited through done.
 * opensMain waits for the login screen to finish and checks that MainActivity was the activity it
 * started.
 */
package com.drabera.acetimetracker

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.ui.activity.LoginActivity
import com.drabera.acetimetracker.ui.activity.MainActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 2-5: sign in, demo sign-in, register, forgot password, from LoginActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AuthJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun cleanBackend() = freshBackend()

    /** FirebaseApp outlives the test: other classes start signed out. */
    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /**
     * Polls for up to 5000 ms, calling idle on each poll so pending work can run. It fails with a
     * timeout if the task never completes, and returns the same task so callers can read its
     * result.
     */
    private fun <T> done(task: Task<T>): Task<T> = task.also { compose.waitUntil(5_000) { idle(); it.isComplete } }

    private fun login(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Robolectric does not start MainActivity here; it only records the intent, which
     * nextStartedActivity reads. A missing component gives null and fails the check.
     */
    private fun opensMain(login: LoginActivity) {
        compose.waitUntil(5_000) { idle(); login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }

    @Test
    fun signInShowsBlankAndWrongPasswordErrorsThenOpensMain() {
        val auth = FirebaseAuth.getInstance()
        done(auth.createUserWithEmailAndPassword("ann@example.com", "secret1"))
        auth.signOut()
        val activity = login()
        compose.onNodeWithText("Sign In").performClick()
        compose.onNodeWithText("Please fill in all fields").assertExists()
        compose.onNodeWithText("Email Address").performTextInput("ann@example.com")
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Sign In").performClick()
        // The wrong-password message comes back from the backend asynchronously, so it is waited
        // for, unlike the blank-field message checked at once.
        compose.waitText("Wrong password", substring = true)
        screenshot(activity, "auth-signin-error")
        // Replacement, not input: performTextInput would append to the "wrong" already typed.
        compose.onNodeWithText("Password").performTextReplacement("secret1")
        compose.onNodeWithText("Sign In").performClick()
        opensMain(activity)
        assertEquals("ann@example.com", auth.currentUser?.email)
    }

    @Test
    fun demoOpensMainOnSeededDataWithNothingUploaded() {
        val activity = login()
        compose.onNodeWithText("Explore the demo").performScrollTo().performClick()
        opensMain(activity)
        // Because the started intent is only recorded, MainActivity is built here by hand to check
        // what it shows.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitText("Documentation", substring = true)
        compose.onNodeWithText("Development").assertExists()
        screenshot(main, "auth-demo-main")
        assertNull(FirebaseAuth.getInstance().currentUser)
        val firestore = FirebaseFirestore.getInstance()
        assertTrue(done(firestore.collection("timesheetEntries").get()).result.documents.isEmpty())
        val categories = firestore.collection("users").document(AuthRepository.TEST_USER_ID).collection("categories")
        assertTrue(done(categories.get()).result.documents.isEmpty())
    }

    @Test
    fun registerShowsBlankMismatchAndBadEmailErrorsThenSignsIn() {
        val activity = login()
        // Sign Up is clicked twice; the blank-field error is expected only after the second click.
        compose.onNodeWithText("Sign Up").performScrollTo().performClick()
        compose.onNodeWithText("Sign Up").performScrollTo().performClick()
        compose.onNodeWithText("Please fill in all fields").assertExists()
        // Both faults are present at once. The mismatch is reported first, and the bad email only
        // after the passwords agree, which pins down the order of the checks.
        compose.onNodeWithText("Email Address").performTextInput("ann.example.com")
        compose.onNodeWithText("Password").performTextInput("secret1")
        compose.onNodeWithText("Confirm Password").performTextInput("secret2")
        compose.onNodeWithText("Sign Up").performScrollTo().performClick()
        compose.onNodeWithText("Passwords do not match").assertExists()
        screenshot(activity, "auth-register-mismatch")
        compose.onNodeWithText("Confirm Password").performTextReplacement("secret1")
        compose.onNodeWithText("Sign Up").performScrollTo().performClick()
        // The email error is waited for, not asserted at once, since it comes back asynchronously.
        compose.waitText("Enter an email of the form name@domain", substring = true)
        screenshot(activity, "auth-register-bad-email")
        compose.onNodeWithText("Email Address").performTextReplacement("new@example.com")
        compose.onNodeWithText("Sign Up").performScrollTo().performClick()
        opensMain(activity)
        assertEquals("new@example.com", FirebaseAuth.getInstance().currentUser?.email)
    }

    /** Wider than 320dp, a text field in a dialog never gets idle under Robolectric (robolectric#8460). */
    @Test
    @Config(qualifiers = "w320dp-h891dp-xhdpi")
    fun resetDialogSendsTheLinkAndSaysSo() {
        // Only this account exists, so the first reset attempt, with the typed address, must fail
        // and the second must succeed.
        done(FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@example.com", "secret1"))
        val activity = login()
        compose.onNodeWithText("Email Address").performTextInput("nobody@example.com")
        compose.onNodeWithText("Forgot password?").performClick()
        compose.onNodeWithText("Reset Password").assertExists()
        compose.onNodeWithText("Send Reset Link").performClick()
        compose.waitText("No account with this email", substring = true)
        // The matcher picks the text field inside the dialog, not the login screen's email field
        // behind it.
        compose.onNode(hasAnyAncestor(isDialog()) and hasSetTextAction()).performTextReplacement("bob@example.com")
        compose.onNodeWithText("Send Reset Link").performClick()
        compose.waitText("A password reset link has been sent to your email.", substring = true)
        // Cancel closes the dialog and leaves the login screen running.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Reset Password").assertDoesNotExist()
        assertTrue(!activity.isFinishing)
    }
}
