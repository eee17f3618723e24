/*
 * Shows the About screen inside the app's Compose theme, and its back action simply finishes this
 * activity, returning to whichever screen launched it.
 */
package com.drabera.acetimetracker.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.drabera.acetimetracker.ui.screen.AboutScreen
import com.drabera.acetimetracker.ui.theme.AceTimeTrackerTheme

class AboutActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AceTimeTrackerTheme {
                AboutScreen(onBackClick = { finish() })
            }
        }
    }
}
