/*
 * Tells apart the start and end date and time fields.
 */
package com.drabera.acetimetracker.ui.screen

internal enum class PickerTarget {
    StartDate, StartTime, EndDate, EndTime
}
