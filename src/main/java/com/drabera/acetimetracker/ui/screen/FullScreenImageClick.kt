/*
 * Binds one entry to a no-argument handler, and each call copies that entry's imageUrl into the
 * shared fullScreenImageUrl state.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.runtime.MutableState
import com.drabera.acetimetracker.data.model.TimesheetEntry

internal class FullScreenImageClick(
    private val entry: TimesheetEntry,
    private val fullScreenImageUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        fullScreenImageUrl.value = entry.imageUrl
    }
}
