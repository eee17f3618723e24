package com.drabera.acetimetracker.ui.screen

/**
 * Returns null for every item, so all items share one content type.
 */
internal object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
