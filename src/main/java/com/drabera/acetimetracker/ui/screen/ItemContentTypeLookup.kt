package com.drabera.acetimetracker.ui.screen

import com.drabera.acetimetracker.data.model.Category

private class ItemContentTypeLookup(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>
) : (Int) -> Any? {
    /**
     * Maps a list index to its category's content type; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
