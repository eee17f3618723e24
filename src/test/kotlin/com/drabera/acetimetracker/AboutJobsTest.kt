/*
 * Runs the About screen under Robolectric on a fixed phone-sized screen. It checks the logo,
 * version line and four feature headings, takes a screenshot, and then checks that Back finishes
 * the activity.
 */
package com.drabera.acetimetracker

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.drabera.acetimetracker.ui.activity.AboutActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics draws real pixels for the screenshot. The qualifiers fix the width, height and
 * density.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AboutJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aboutShowsLogoVersionAndFeaturesAndGoesBack() {
        // The empty compose rule launches nothing itself, so the activity is built here, and the
        // rule finds its content.
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        compose.onNodeWithContentDescription("AceTimeTracker logo").assertExists()
        compose.onNodeWithText("Version 1.0").assertExists()
        listOf("Stopwatch & focus timer", "Timesheet", "Categories & goals", "Progress insights")
            .forEach { compose.onNodeWithText(it).performScrollTo() }
        screenshot(activity, "about")
        compose.onNodeWithContentDescription("Back").performClick()
        assertTrue(activity.isFinishing)
    }
}
