/*
 * Every field is nullable and defaults to null, so an instance can carry any subset of these user
 * details.
 */
package com.caltevel.nezalab.agakoti.domain.model

data class UserInfo(
    val userId: Int? = null,
    val name: String? = null,
    val email: String? = null,
    val money: String? = null,
    val days: Int? = null,
    val classDateEpochMillis: Long? = null,
    val onlineDevices: Int? = null,
    val allowedDevices: Int? = null
)
