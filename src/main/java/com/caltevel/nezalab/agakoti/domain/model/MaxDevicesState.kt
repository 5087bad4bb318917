package com.caltevel.nezalab.agakoti.domain.model

/** Device-limit message together with the listed device sessions. */
data class MaxDevicesState(
    val message: String,
    val devices: List<DeviceSession>,
)
