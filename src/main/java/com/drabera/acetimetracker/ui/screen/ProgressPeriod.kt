/*
 * Three spans, week, month and all time, each with its label.
 */
package com.drabera.acetimetracker.ui.screen

enum class ProgressPeriod(val label: String) {
    WEEK("This week"),
    MONTH("This month"),
    ALL("All time")
}
