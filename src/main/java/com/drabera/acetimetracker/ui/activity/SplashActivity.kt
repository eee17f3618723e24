/*
 * Shows a branded splash for a fixed delay, then opens MainActivity when AuthRepository reports a
 * signed-in user and LoginActivity otherwise. It also finishes itself so that Back does not return
 * to the splash. The routing runs from a Runnable that onCreate posts on the main-thread Handler
 * and onDestroy removes. SplashScreen fades and slides its content in with a Compose animation.
 * The two previews render it in the light and dark themes.
 */
package com.drabera.acetimetracker.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.ui.screen.AboutScreenSlots
import com.drabera.acetimetracker.ui.theme.AceTimeTrackerTheme

class SplashActivity : ComponentActivity() {

    /**
     * Milliseconds between onCreate and the routing check.
     */
    private val splashDelay = 700L
    private val handler = Handler(Looper.getMainLooper())
    private val authRepository = AuthRepository()
    /**
     * Checks authentication when it fires, not when created, so the route reflects state after the
     * delay.
     */
    private val runnable = Runnable {
        // Stops navigation if this activity is already closing, for example when the user backed
        // out during the delay.
        if (isFinishing || isDestroyed) return@Runnable
        val nextActivity = if (authRepository.isAuthenticated()) {
            MainActivity::class.java
        } else {
            LoginActivity::class.java
        }
        startActivity(Intent(this, nextActivity))
        // Removes the splash from the back stack, so Back from the next screen does not land here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AceTimeTrackerTheme {
                SplashScreen()
            }
        }
        // Each instance posts its own run, and a recreated activity's old instance removed its run
        // in onDestroy, so only one navigation happens.
        handler.postDelayed(runnable, splashDelay)
    }

    override fun onDestroy() {
        // Without this a destroyed activity could still navigate later, and the Handler would keep
        // a reference to it.
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }
}

@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    // Previews render without running effects, so start visible there.
    val isPreview = LocalInspectionMode.current
    // False at runtime, so the first frame is transparent and the effect below flips it to start
    // the fade.
    var visible by remember { mutableStateOf(isPreview) }

    // The Unit key runs this once after the first composition and not again on recomposition.
    LaunchedEffect(Unit) { visible = true }

    // Goes from 0 to 1 over 420 ms at runtime; in previews visible starts true, so alpha is
    // already 1.
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 420),
        label = "Brand reveal"
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .padding(32.dp)
                .graphicsLayer {
                    // Reading the animated value inside graphicsLayer defers the state read to the
                    // layer phase, so each frame updates the layer without recomposing the column.
                    this.alpha = alpha
                    // Slides up while fading in: the column sits 12 px lower at alpha 0, 6 px
                    // lower at 0.5, and in place at 1.
                    translationY = (1f - alpha) * 12f
                },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Surface(
                shape = RoundedCornerShape(36.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                // The logo sits inside a rounded surface with a thin outline border.
                AboutScreenSlots.appLogo()
            }

            Spacer(Modifier.height(8.dp))

            Text(
                text = "Ace",
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.displayLarge
            )

            Text(
                text = "TIME TRACKER",
                color = MaterialTheme.colorScheme.primary,
                letterSpacing = 4.sp,
                style = MaterialTheme.typography.labelLarge
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "Make time for what matters.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/**
 * Uses the same composable as runtime, and LocalInspectionMode makes it show the final faded-in
 * state.
 */
@Preview(name = "Splash - Light", showBackground = true)
@Composable
private fun SplashLightPreview() {
    AceTimeTrackerTheme(darkTheme = false) {
        SplashScreen()
    }
}

@Preview(name = "Splash - Dark", showBackground = true)
@Composable
private fun SplashDarkPreview() {
    AceTimeTrackerTheme(darkTheme = true) {
        SplashScreen()
    }
}
