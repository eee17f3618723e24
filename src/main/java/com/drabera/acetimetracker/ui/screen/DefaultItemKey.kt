package com.drabera.acetimetracker.ui.screen

/**
 * Returns null for every item, so no item gets its own key.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
