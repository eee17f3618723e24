/*
 * The two phases of a Pomodoro cycle, focus and break.
 */
package com.drabera.acetimetracker.ui.screen

enum class PomodoroPhase {
    FOCUS, BREAK
}
