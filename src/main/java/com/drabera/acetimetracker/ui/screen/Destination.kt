package com.drabera.acetimetracker.ui.screen

/**
 * The screens of the main activity, which keeps the shown one by its name.
 */
enum class Destination {
    LogEntry, Today, Profile, Categories, Timesheet, Timer, MyProgress, Settings, About, Logout
}
