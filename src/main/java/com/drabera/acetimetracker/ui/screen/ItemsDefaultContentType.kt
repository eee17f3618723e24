package com.drabera.acetimetracker.ui.screen

/**
 * Maps every item to a null content type, whatever the item is.
 */
object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
