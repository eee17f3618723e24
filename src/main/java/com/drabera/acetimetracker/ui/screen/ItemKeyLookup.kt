package com.drabera.acetimetracker.ui.screen

/**
 * Serves both the categories list (Category items) and the timesheet history list (TimesheetEntry items).
 */
internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Maps a list index to its item's key; an out-of-range index throws.
     * The index must be within 0 until items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
