package com.caltevel.nezalab.agakoti.data.local

/**
 * Default upload rate in Mbps, used when none is saved.
 */
const val DEFAULT_HYSTERIA2_UP_MBPS = 30

/**
 * Default download rate in Mbps, used when none is saved.
 */
const val DEFAULT_HYSTERIA2_DOWN_MBPS = 70
