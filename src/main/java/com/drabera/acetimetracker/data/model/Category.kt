package com.drabera.acetimetracker.data.model

/** A user's category; goals are hours and null when not set. */
data class Category(
    val documentId: String = "",
    val name: String = "",
    val description: String = "",
    val minGoal: Float? = null,
    val maxGoal: Float? = null,
    val goal: Float? = null,
    val colorHex: String = "#DC2626",
)
