package com.drabera.acetimetracker.ui.screen

/**
 * Adding an entry makes any exhaustive when over Destination fail to compile.
 */
enum class Destination {
    LogEntry, Today, Profile, Categories, Timesheet, Timer, MyProgress, Settings, About, Logout
}
