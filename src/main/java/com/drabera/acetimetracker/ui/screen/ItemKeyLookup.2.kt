package com.drabera.acetimetracker.ui.screen

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within 0 until items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
