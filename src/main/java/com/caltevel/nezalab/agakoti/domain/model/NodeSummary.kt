package com.caltevel.nezalab.agakoti.domain.model

/**
 * Node summary for the dashboard: days, devices, money and traffic.
 */
data class NodeSummary(
    val days: Int? = null,
    val onlineDevices: Int? = null,
    val allowedDevices: Int? = null,
    val money: String? = null,
    val usedUploadBytes: Long? = null,
    val usedDownloadBytes: Long? = null,
    val usedTotalBytes: Long? = null,
    val transferEnableBytes: Long? = null,
    val remainingBytes: Long? = null,
    val classDateEpochMillis: Long? = null,
)
