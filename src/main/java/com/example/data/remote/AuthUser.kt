package com.example.data.remote

/** The signed-in user as the app shows it; email holds the display label. */
data class AuthUser(
    val uid: String,
    val email: String,
    val phoneNumber: String? = null,
    val displayName: String? = null,
    val isAnonymous: Boolean = false
)
