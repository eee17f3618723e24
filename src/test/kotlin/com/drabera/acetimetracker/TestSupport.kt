package com.drabera.acetimetracker

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Draws the activity's window into a bitmap. */
fun render(activity: Activity): Bitmap {
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** Saves the activity's window as a PNG under target/. */
fun screenshot(activity: Activity, name: String) {
    File("target/$name.png").outputStream().use { render(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Moves the main looper's clock on by [ms] and runs what falls due. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A new process for the stand-ins: FirebaseApp, and with it the in-memory backend, outlives a test. */
fun freshBackend() {
    FirebaseApp.clearInstancesForTest()
    FirebaseApp.initializeApp(ApplicationProvider.getApplicationContext<Context>())
}

/** An 8x8 blue PNG in the cache folder, a photo to pick. */
fun photo(name: String = "photo.png"): Uri =
    File(ApplicationProvider.getApplicationContext<Context>().cacheDir, name).also { file ->
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.let(Uri::fromFile)

/** Waits up to five seconds, running the main looper, until a node shows [text]. */
fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = waitUntil(5_000) {
    idle()
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}
