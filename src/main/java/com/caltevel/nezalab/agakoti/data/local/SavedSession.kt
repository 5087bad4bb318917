/*
 * Holds a login token with its email and optional password.
 */
package com.caltevel.nezalab.agakoti.data.local

data class SavedSession(
    val token: String,
    val email: String,
    val password: String?,
)
