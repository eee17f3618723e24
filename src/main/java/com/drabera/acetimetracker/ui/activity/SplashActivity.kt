package com.drabera.acetimetracker.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.ui.screen.SplashScreen
import com.drabera.acetimetracker.ui.theme.AceTimeTrackerTheme

class SplashActivity : ComponentActivity() {

    private val splashDelay = 700L
    private val handler = Handler(Looper.getMainLooper())
    private val authRepository = AuthRepository()
    /**
     * Runs on the main looper after splashDelay (700 ms). It does nothing if the activity is
     * already closing, so no next screen opens.
     */
    private val runnable = Runnable {
        if (isFinishing || isDestroyed) return@Runnable
        val nextActivity = if (authRepository.isAuthenticated()) {
            MainActivity::class.java
        } else {
            LoginActivity::class.java
        }
        startActivity(Intent(this, nextActivity))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AceTimeTrackerTheme {
                SplashScreen()
            }
        }
        handler.postDelayed(runnable, splashDelay)
    }

    override fun onDestroy() {
        // Drops the pending navigation if the splash is destroyed before the 700 ms pass.
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }
}
