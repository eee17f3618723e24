package com.drabera.acetimetracker.data.model

/** One logged session; every parameter has a default so Firestore's toObject can build it. */
data class TimesheetEntry(
    val id: String = "",
    val userId: String = "",
    val category: String = "",
    val startDate: String = "",
    val startTime: String = "",
    val endDate: String = "",
    val endTime: String = "",
    val timeSpent: Long = 0L,
    val imageUrl: String = "",
    val description: String = "",
    val zoneId: String = "",
)
