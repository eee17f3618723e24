package com.drabera.acetimetracker

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.drabera.acetimetracker.data.repository.SettingsRepository

class AceTimeTrackerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        // FirebaseInitProvider does this on a device; a host that starts no providers needs it here.
        FirebaseApp.initializeApp(this)
        // Applies the saved theme before the first screen composes.
        SettingsRepository(this).applyTheme()
    }

    companion object {
        /** The application context, for code that runs outside any component. */
        lateinit var context: Context
    }
}
