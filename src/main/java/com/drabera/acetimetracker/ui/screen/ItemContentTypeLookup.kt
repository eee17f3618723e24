package com.drabera.acetimetracker.ui.screen

/**
 * Serves both the categories list (Category items) and the timesheet history list (TimesheetEntry items).
 */
internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Maps a list index to its item's content type; an out-of-range index throws.
     * Same index rule as the key lookup: out of range throws before contentType runs.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
