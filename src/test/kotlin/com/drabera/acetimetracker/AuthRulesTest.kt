/*
 * Robolectric tests of AuthRepository and AuthViewModel. Each test runs against a backend reset by
 * freshBackend() and a repository built afterwards. Every callback-style repository call goes
 * through `states`, which collects each reported Resource until one is not Loading. The tests
 * cover test-account logins that open mock sessions without creating a Firebase user, and Firebase
 * registration and login. They also cover how the current id and email switch between a stored
 * mock session and the Firebase user, and logout. Other cases are builds without the debuggable
 * flag and the view model's error states for bad input.
 */
package com.drabera.acetimetracker

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.test.core.app.ApplicationProvider
import com.drabera.acetimetracker.data.model.AuthUser
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.AuthRepository.Companion.TEST_STUDENT_EMAIL
import com.drabera.acetimetracker.data.repository.AuthRepository.Companion.TEST_USER_EMAIL
import com.drabera.acetimetracker.data.repository.AuthRepository.Companion.TEST_USER_ID
import com.drabera.acetimetracker.data.repository.AuthRepository.Companion.TEST_USER_PASSWORD
import com.drabera.acetimetracker.ui.viewmodel.AuthViewModel
import com.drabera.acetimetracker.util.Resource
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AuthRepository's test accounts, mock sessions, id fallbacks and logout; AuthViewModel's checks. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    /**
     * A getter, so each use reads the application context again; the tests use it for the session
     * preferences and for the applicationInfo flags.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var auth: FirebaseAuth
    private lateinit var repo: AuthRepository

    /**
     * freshBackend() runs before getInstance() and the repository constructor, so `auth` and
     * `repo` are only created once the reset has happened.
     */
    @Before
    fun cleanBackend() {
        freshBackend()
        auth = FirebaseAuth.getInstance()
        repo = AuthRepository(auth)
    }

    /** FirebaseApp outlives the test: other classes start signed out. */
    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /** Every state [call] reports, up to the first one that is not Loading. */
    private fun <T> states(call: ((Resource<T>) -> Unit) -> Unit): List<Resource<T>> {
        // The list is filled by the callback, so it may already hold several states by the time
        // `call` returns. The call must report at least one state synchronously: `last()` on an
        // empty list throws.
        val states = mutableListOf<Resource<T>>()
        call { states += it }
        // Polls up to 500 times with 10 ms sleeps plus idle(), about five seconds of sleeping. If
        // the last state is still Loading after that, the list ends in Loading, and a caller's
        // Success or Error cast fails.
        repeat(500) {
            if (states.last() !is Resource.Loading) return states
            Thread.sleep(10)
            idle()
        }
        return states
    }

    /**
     * Casts the final state, so it throws ClassCastException, failing the test, when that state is
     * Success or Loading.
     */
    private fun error(states: List<Resource<*>>) = (states.last() as Resource.Error).message

    @Test
    fun testAccountsOpenMockSessionsWithoutFirebase() {
        val mock = AuthUser(TEST_USER_ID, TEST_USER_EMAIL, isMockSession = true)
        // The address has surrounding spaces and different letter case, yet the repository matches
        // it to TEST_USER_EMAIL. It reports exactly Loading then a Success flagged as a mock
        // session.
        assertEquals(listOf(Resource.Loading, Resource.Success(mock)), states { repo.login(" Test@App.EXAMPLE ", TEST_USER_PASSWORD, it) })
        assertTrue(repo.isAuthenticated() && repo.isMockSession())
        assertEquals(TEST_USER_ID, repo.getCurrentUserId())
        assertEquals(TEST_USER_EMAIL, repo.getCurrentUserEmail())
        // A test email with a wrong password goes on to Firebase, where it has no account.
        assertTrue(error(states { repo.login(TEST_USER_EMAIL, "wrong", it) }).startsWith("No account"))
        // Registering a test email opens its mock session (same id) whatever the password; its reset succeeds at once.
        assertEquals(Resource.Success(AuthUser(TEST_USER_ID, TEST_STUDENT_EMAIL, true)), states { repo.register("Student@School.example", "x", it) }.last())
        // The register call replaced the stored email while the id stayed TEST_USER_ID, and the
        // mixed-case input came back as TEST_STUDENT_EMAIL.
        assertEquals(TEST_STUDENT_EMAIL, repo.getCurrentUserEmail())
        assertEquals(listOf(Resource.Success(Unit)), states { repo.sendPasswordReset(TEST_STUDENT_EMAIL, it) })
        // None of the mock logins, registrations or resets above left a Firebase user signed in.
        assertNull(auth.currentUser)
    }

    @Test
    fun firebaseSessionsFallbacksAndLogout() {
        // With no session of either kind, the id comes back as an empty string, not null.
        assertFalse(repo.isAuthenticated())
        assertEquals("", repo.getCurrentUserId())
        // Opens a mock session first, so the next registration shows a Firebase session replacing
        // it.
        states { repo.loginTestAccount(onResult = it) }
        val user = (states { repo.register("eve@example.com", "secret1", it) }.last() as Resource.Success).data
        // A Firebase session drops the stored mock session.
        assertEquals(AuthUser(auth.currentUser!!.uid, "eve@example.com"), user)
        assertFalse(repo.isMockSession())
        assertEquals(user.userId, repo.getCurrentUserId())
        // A second registration of the same address, with a different password, is reported as an
        // Error mentioning that the account exists.
        assertTrue(error(states { repo.register("eve@example.com", "other1", it) }).contains("already exists"))
        // A mock session opened over Firebase wins; an empty stored one falls back to Firebase.
        states { repo.loginTestAccount(onResult = it) }
        assertEquals(TEST_USER_ID, repo.getCurrentUserId())
        val prefs = context.getSharedPreferences("auth_session_prefs", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the repository's next read sees both keys empty. An
        // empty stored id no longer counts as a mock session.
        prefs.edit().putString("mock_user_id", "").putString("mock_user_email", "").commit()
        assertFalse(repo.isMockSession())
        assertEquals(user.userId, repo.getCurrentUserId())
        assertEquals("eve@example.com", repo.getCurrentUserEmail())
        // Both a mock session and the Firebase user are open before logout, and afterwards neither
        // is visible.
        states { repo.loginTestAccount(onResult = it) }
        repo.logout()
        assertFalse(repo.isAuthenticated())
        assertEquals("", repo.getCurrentUserId())
        assertEquals("", repo.getCurrentUserEmail())
        // Logging back in with a trailing space on the email yields a user equal to the registered
        // one, with the same uid.
        assertEquals(Resource.Success(user), states { repo.login("eve@example.com ", "secret1", it) }.last())
        // Unlike the mock reset earlier, a reset for a Firebase account reports Loading before
        // Success.
        assertEquals(listOf(Resource.Loading, Resource.Success(Unit)), states { repo.sendPasswordReset("eve@example.com", it) })
    }

    @Test
    fun nonDebuggableBuildIgnoresTestSessions() {
        states { repo.loginTestAccount(onResult = it) }
        // Clears only the FLAG_DEBUGGABLE bit, keeping the other flags. The mock session stored on
        // the line above stays in preferences but is no longer honoured.
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertFalse(repo.isAuthenticated() || repo.isMockSession())
        assertEquals("", repo.getCurrentUserId())
        assertEquals("", repo.getCurrentUserEmail())
        // The refusal is a single Error state with no Loading before it.
        assertEquals(listOf(Resource.Error("Test sign-in is unavailable in this build")), states { repo.loginTestAccount(onResult = it) })
        // Without the debuggable flag, the test credentials go to Firebase like any others, and no
        // account exists there.
        assertTrue(error(states { repo.login(TEST_USER_EMAIL, TEST_USER_PASSWORD, it) }).startsWith("No account"))
    }

    @Test
    fun viewModelChecksBlankFieldsBeforeMismatch() {
        val vm = AuthViewModel(repo)
        val fill = Resource.Error("Please fill in all fields")
        // A whitespace-only email counts as blank, as does the whitespace-only password two steps
        // below.
        vm.login("  ", "secret1")
        assertEquals(fill, vm.loginState.value)
        vm.login("eve@example.com", " ")
        assertEquals(fill, vm.loginState.value)
        vm.register("", "secret1", "secret2")
        assertEquals(fill, vm.registerState.value)
        vm.register("eve@example.com", "secret1", " ")
        assertEquals(fill, vm.registerState.value)
        vm.register("eve@example.com", "secret1", "secret2")
        // The mismatch message appears only once all three fields are non-blank; a blank
        // confirmation above gave the fill-in message instead.
        assertEquals(Resource.Error("Passwords do not match"), vm.registerState.value)
        vm.sendPasswordReset(" ")
        assertEquals(Resource.Error("Please enter your email address"), vm.passwordResetState.value)
        assertFalse(vm.isUserLoggedIn())
        // isUserLoggedIn() is true straight after the call, with no polling, so the mock session
        // is in place synchronously.
        vm.loginTestAccount()
        assertTrue(vm.isUserLoggedIn())
        assertEquals(TEST_USER_ID, vm.getCurrentUserId())
    }
}
