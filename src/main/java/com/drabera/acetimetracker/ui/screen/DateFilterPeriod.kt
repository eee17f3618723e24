/*
 * Four period choices, each carrying the text shown for it.
 */
package com.drabera.acetimetracker.ui.screen

enum class DateFilterPeriod(val label: String) {
    ALL("All Time"),
    TODAY("Today"),
    THIS_WEEK("This Week"),
    THIS_MONTH("This Month")
}
