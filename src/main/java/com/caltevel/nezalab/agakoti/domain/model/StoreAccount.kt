/*
 * Immutable account record in which money is kept as a String rather than a number.
 */
package com.caltevel.nezalab.agakoti.domain.model

data class StoreAccount(
    val userId: Int,
    val email: String,
    val money: String,
    val days: Int,
    val planClass: Int,
    val allowedDevices: Int
)
