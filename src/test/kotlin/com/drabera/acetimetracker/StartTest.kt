/*
 * Drives the app's start under Robolectric: it builds SplashActivity, moves the main looper's
 * clock on, and reads which activity the splash started. With nobody signed in that is
 * LoginActivity, which is then built from the very intent the splash sent and captured as a
 * screenshot. With the test account signed in first, it is MainActivity. freshBackend runs before
 * each test, so a sign-in left by an earlier test in the same JVM cannot change where the splash
 * goes.
 */
package com.drabera.acetimetracker

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.ui.activity.LoginActivity
import com.drabera.acetimetracker.ui.activity.MainActivity
import com.drabera.acetimetracker.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start, as the host does it: the launcher activity, the main looper past the splash, the screen it lands on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    /**
     * An empty rule hosts no content of its own; it finds the Compose nodes of whichever activity
     * Robolectric builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** A new process: the stand-ins' in-memory sign-in of earlier tests in this JVM is gone. */
    @Before
    fun freshProcess() = freshBackend()

    @Test
    fun splashOpensLoginWhenSignedOut() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        compose.onNodeWithContentDescription("AceTimeTracker logo").assertExists()
        // The splash gets 700 ms of main-looper time to start its next activity. If its hand-off
        // were scheduled later, nextStartedActivity below would be null.
        idle(700)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The activity is built from the captured intent, so LoginActivity receives exactly what
        // the splash sent.
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        compose.onNodeWithText("Forgot password?").assertExists()
        screenshot(login, "start")
    }

    @Test
    fun splashOpensMainWhenSignedIn() {
        // Signing in before the splash is created is the only difference from the test above, and
        // it switches the destination to MainActivity.
        AuthRepository().loginTestAccount { }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(700)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
