package com.drabera.acetimetracker.data.repository

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the current theme as Compose state, so composables that read theme recompose when it
 * changes. It starts as the system theme.
 */
object ThemeState {
    var theme by mutableStateOf(SettingsRepository.THEME_SYSTEM)
}
