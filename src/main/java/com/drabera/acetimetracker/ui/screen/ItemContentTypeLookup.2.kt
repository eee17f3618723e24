package com.drabera.acetimetracker.ui.screen

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup: out of range throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
