/*
 * Lists the two timer modes, stopwatch and pomodoro, as a closed set.
 */
package com.drabera.acetimetracker.ui.screen

enum class TimerMode { STOPWATCH, POMODORO }
