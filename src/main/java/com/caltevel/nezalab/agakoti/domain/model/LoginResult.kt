package com.caltevel.nezalab.agakoti.domain.model

/** Result of a successful login. */
data class LoginResult(
    val token: String,
    val userInfo: UserInfo? = null,
)
