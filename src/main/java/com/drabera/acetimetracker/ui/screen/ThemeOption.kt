/*
 * A theme choice's value, with the label, description and icon shown for it.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ThemeOption(
    val value: String,
    val label: String,
    val description: String,
    val icon: ImageVector
)
