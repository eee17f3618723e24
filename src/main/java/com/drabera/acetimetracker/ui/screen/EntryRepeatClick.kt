/*
 * Turns the entry-taking repeat callback into a no-argument handler that forwards its captured
 * entry when invoked.
 */
package com.drabera.acetimetracker.ui.screen

import com.drabera.acetimetracker.data.model.TimesheetEntry

internal class EntryRepeatClick(
    private val onRepeatEntryClick: (TimesheetEntry) -> Unit,
    private val entry: TimesheetEntry
) : () -> Unit {
    override fun invoke(): Unit = onRepeatEntryClick(entry)
}
