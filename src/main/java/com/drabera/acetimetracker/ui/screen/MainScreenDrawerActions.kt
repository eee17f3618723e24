/*
 * Suspend wrappers that open or close the given DrawerState, so they must run inside a coroutine.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.material3.DrawerState

internal suspend fun openMainDrawer(drawerState: DrawerState) = drawerState.open()

internal suspend fun closeMainDrawer(drawerState: DrawerState) = drawerState.close()
