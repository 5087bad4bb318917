package com.caltevel.nezalab.agakoti.data.local

/**
 * Cached support contact data, with last-seen message ids per conversation id.
 */
data class SupportContactRecord(
    val email: String,
    val sourceId: String,
    val pubsubToken: String?,
    val lastSeen: Map<String, Int>,
)
