/*
 * Binds one timesheet entry to a no-argument handler, and each call writes that entry into the
 * shared entryToDelete state.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.runtime.MutableState
import com.drabera.acetimetracker.data.model.TimesheetEntry

internal class EntryDeleteClick(
    private val entry: TimesheetEntry,
    private val entryToDelete: MutableState<TimesheetEntry?>
) : () -> Unit {
    override fun invoke() {
        entryToDelete.value = entry
    }
}
