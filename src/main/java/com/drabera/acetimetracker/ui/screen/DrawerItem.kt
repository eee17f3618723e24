/*
 * Holds a title and icon with the Destination they lead to.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.ui.graphics.vector.ImageVector

internal data class DrawerItem(
    val title: String,
    val icon: ImageVector,
    val destination: Destination
)
