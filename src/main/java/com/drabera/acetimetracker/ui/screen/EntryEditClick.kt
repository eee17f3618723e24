/*
 * Turns the entry-taking edit callback into a no-argument handler that forwards its captured entry
 * when invoked.
 */
package com.drabera.acetimetracker.ui.screen

import com.drabera.acetimetracker.data.model.TimesheetEntry

internal class EntryEditClick(
    private val onEditEntryClick: (TimesheetEntry) -> Unit,
    private val entry: TimesheetEntry
) : () -> Unit {
    override fun invoke(): Unit = onEditEntryClick(entry)
}
