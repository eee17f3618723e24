package com.drabera.acetimetracker.data.model

data class AuthUser(
    val userId: String,
    val email: String,
    val isMockSession: Boolean = false,
)
