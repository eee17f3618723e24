/*
 * Routes sign-in, registration, password reset and sign-out through Firebase Authentication, and
 * keeps a separate demo session in private SharedPreferences when the build is debuggable. The
 * identity queries read the stored demo user ID first and fall back to the Firebase current user,
 * so while test sessions are enabled a stored demo session takes precedence. Async operations
 * report through an onResult callback, usually Loading and then Success or Error. A successful
 * Firebase login or registration clears the demo keys, and logout clears both kinds of session.
 */
package com.drabera.acetimetracker.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.auth.FirebaseAuth
import com.drabera.acetimetracker.AceTimeTrackerApp
import com.drabera.acetimetracker.data.model.AuthUser
import com.drabera.acetimetracker.util.Resource
import com.drabera.acetimetracker.util.isDebuggableBuild

/**
 * Wraps Firebase Authentication and the debug-only demo/test accounts.
 */
class AuthRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
) {

    /**
     * Resolved once on first use; if the app context cannot be read, this stays null, and every
     * use goes through ?. so demo reads yield null and demo writes are skipped.
     */
    private val prefs: SharedPreferences? by lazy {
        try {
            AceTimeTrackerApp.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Re-evaluated on each access; before the app context is initialised this reports false rather
     * than throwing, so only Firebase paths are used then.
     */
    private val testSessionsEnabled: Boolean
        get() = try {
            AceTimeTrackerApp.context.isDebuggableBuild()
        } catch (_: UninitializedPropertyAccessException) {
            false
        }

    /** Current user ID (Firebase or test mock). */
    fun getCurrentUserId(): String =
        if (testSessionsEnabled) {
            // ifEmpty turns a stored empty string into null so the elvis falls through to the
            // Firebase uid; with neither present the result is an empty string.
            prefs?.getString(KEY_MOCK_USER_ID, null)?.ifEmpty { null }
        } else {
            null
        } ?: auth.currentUser?.uid.orEmpty()

    /** Current user email (Firebase or test mock). */
    fun getCurrentUserEmail(): String =
        if (testSessionsEnabled) {
            // Same lookup order as the user ID, with an empty string when neither source has an
            // email.
            prefs?.getString(KEY_MOCK_USER_EMAIL, null)?.ifEmpty { null }
        } else {
            null
        } ?: auth.currentUser?.email.orEmpty()

    /** True if there is an active Firebase user or a test/mock session. */
    fun isAuthenticated(): Boolean {
        val mockId = if (testSessionsEnabled) {
            prefs?.getString(KEY_MOCK_USER_ID, null)
        } else {
            null
        }
        // Either a non-empty demo ID or a Firebase user counts as signed in.
        return !mockId.isNullOrEmpty() || auth.currentUser != null
    }

    /** True when using a demo/test account instead of Firebase credentials. */
    fun isMockSession(): Boolean =
        testSessionsEnabled &&
            !prefs?.getString(KEY_MOCK_USER_ID, null).isNullOrEmpty()

    /**
     * Demo-only sign-in, available in debuggable builds.
     */
    fun loginTestAccount(
        email: String = TEST_USER_EMAIL,
        onResult: (Resource<AuthUser>) -> Unit
    ) {
        // This guard is why the debug-only demo accounts cannot be entered from a non-debuggable
        // build, even through login or register.
        if (!testSessionsEnabled) {
            onResult(Resource.Error("Test sign-in is unavailable in this build"))
            return
        }
        onResult(Resource.Loading)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the getters see the session immediately; with null prefs nothing is stored, but Success
        // is still reported.
        prefs?.edit()
            ?.putString(KEY_MOCK_USER_ID, TEST_USER_ID)
            ?.putString(KEY_MOCK_USER_EMAIL, email)
            ?.apply()
        onResult(
            Resource.Success(
                AuthUser(
                    userId = TEST_USER_ID,
                    email = email,
                    isMockSession = true
                )
            )
        )
    }

    /** Login with email and password. */
    fun login(email: String, password: String, onResult: (Resource<AuthUser>) -> Unit) {
        // Used only for the demo-account lookup, so input like "  USER@X " is matched as "user@x";
        // Firebase receives the trimmed text in its original case.
        val normalizedEmail = email.trim().lowercase()
        // The password must match the stored one exactly; a mismatch falls through to a normal
        // Firebase sign-in attempt.
        if (testSessionsEnabled &&
            TEST_ACCOUNTS.containsKey(normalizedEmail) &&
            TEST_ACCOUNTS[normalizedEmail] == password
        ) {
            // loginTestAccount emits its own Loading, so returning here avoids a second Loading
            // and a Firebase call.
            loginTestAccount(email = normalizedEmail, onResult = onResult)
            return
        }

        onResult(Resource.Loading)
        auth.signInWithEmailAndPassword(email.trim(), password)
            .addOnSuccessListener { result ->
                val user = result.user
                if (user != null) {
                    // Without this, a leftover demo ID would keep shadowing the new Firebase uid
                    // in getCurrentUserId.
                    clearMockSession()
                    onResult(
                        Resource.Success(
                            AuthUser(
                                userId = user.uid,
                                email = user.email.orEmpty()
                            )
                        )
                    )
                } else {
                    onResult(Resource.Error("User session not found"))
                }
            }
            .addOnFailureListener { exception ->
                onResult(Resource.Error(exception.localizedMessage ?: "Login failed", exception))
            }
    }

    /** Register with email and password. */
    fun register(email: String, password: String, onResult: (Resource<AuthUser>) -> Unit) {
        val normalizedEmail = email.trim().lowercase()
        // Any demo email starts a demo session whatever password was given, instead of creating a
        // Firebase account.
        if (testSessionsEnabled && TEST_ACCOUNTS.containsKey(normalizedEmail)) {
            loginTestAccount(email = normalizedEmail, onResult = onResult)
            return
        }

        onResult(Resource.Loading)
        auth.createUserWithEmailAndPassword(email.trim(), password)
            .addOnSuccessListener { result ->
                val user = result.user
                if (user != null) {
                    clearMockSession()
                    onResult(
                        Resource.Success(
                            AuthUser(
                                userId = user.uid,
                                email = user.email.orEmpty()
                            )
                        )
                    )
                } else {
                    onResult(Resource.Error("Registration succeeded but user is null"))
                }
            }
            .addOnFailureListener { exception ->
                onResult(Resource.Error(exception.localizedMessage ?: "Registration failed", exception))
            }
    }

    /** Send password reset email. */
    fun sendPasswordReset(email: String, onResult: (Resource<Unit>) -> Unit) {
        val normalizedEmail = email.trim().lowercase()
        // Demo emails report Success at once, with no Loading and no email sent.
        if (testSessionsEnabled && TEST_ACCOUNTS.containsKey(normalizedEmail)) {
            onResult(Resource.Success(Unit))
            return
        }

        onResult(Resource.Loading)
        auth.sendPasswordResetEmail(email.trim())
            .addOnSuccessListener { onResult(Resource.Success(Unit)) }
            .addOnFailureListener { exception ->
                onResult(Resource.Error(exception.localizedMessage ?: "Password reset failed", exception))
            }
    }

    /** Logout the current user (Firebase and/or mock session). */
    fun logout() {
        // Both are cleared so isAuthenticated turns false no matter which kind of session was
        // active.
        clearMockSession()
        auth.signOut()
    }

    private fun clearMockSession() {
        prefs?.edit()
            ?.remove(KEY_MOCK_USER_ID)
            ?.remove(KEY_MOCK_USER_EMAIL)
            ?.apply()
    }

    companion object {
        private const val PREFS_NAME = "auth_session_prefs"
        private const val KEY_MOCK_USER_ID = "mock_user_id"
        private const val KEY_MOCK_USER_EMAIL = "mock_user_email"

        const val TEST_USER_ID = "mock_test_user_001"
        const val TEST_USER_EMAIL = "test@app.example"
        const val TEST_USER_PASSWORD = "password123"

        const val TEST_STUDENT_EMAIL = "student@school.example"
        const val TEST_STUDENT_PASSWORD = "password123"

        /**
         * Keys are lowercased so they match the trimmed, lowercased input built in login, register
         * and sendPasswordReset.
         */
        val TEST_ACCOUNTS = mapOf(
            TEST_USER_EMAIL.lowercase() to TEST_USER_PASSWORD,
            TEST_STUDENT_EMAIL.lowercase() to TEST_STUDENT_PASSWORD
        )
    }
}
