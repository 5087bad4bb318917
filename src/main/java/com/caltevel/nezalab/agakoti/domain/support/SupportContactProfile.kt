package com.caltevel.nezalab.agakoti.domain.support

/** The signed-in account as support sees it; every part may be missing (signed out). */
data class SupportContactProfile(
    val name: String? = null,
    val email: String? = null,
    val userId: Int? = null,
    val remainingDays: Int? = null,
    val devices: String? = null,
)
