package com.drabera.acetimetracker.ui.screen

import com.drabera.acetimetracker.data.model.Category

private class ItemKeyLookup(
    private val key: (Category) -> Any,
    private val items: List<Category>
) : (Int) -> Any {
    /**
     * Maps a list index to its category's key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
