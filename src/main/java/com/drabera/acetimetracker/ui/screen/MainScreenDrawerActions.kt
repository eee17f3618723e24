package com.drabera.acetimetracker.ui.screen

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer animation ends, so it must run in a coroutine.
 */
private suspend fun openMainDrawer(drawerState: DrawerState) = drawerState.open()

private suspend fun closeMainDrawer(drawerState: DrawerState) = drawerState.close()
