package com.drabera.acetimetracker.ui.screen

/**
 * Maps every item to a null key, whatever the item is.
 */
object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
