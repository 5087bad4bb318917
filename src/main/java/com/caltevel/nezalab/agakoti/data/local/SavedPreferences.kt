/*
 * Holds user routing and connection choices, falling back to rule routing, manual selection and
 * default Hysteria2 bandwidth when nothing is stored.
 */
package com.caltevel.nezalab.agakoti.data.local

import com.caltevel.nezalab.agakoti.domain.model.RouteMode

data class SavedPreferences(
    val routeMode: RouteMode = RouteMode.Rule,
    val autoSelect: Boolean = false,
    val selectedNodeId: String? = null,
    val autoEquivalentNodeId: String? = null,
    val interruptExistingConnections: Boolean = false,
    val hysteria2UpMbps: Int = DEFAULT_HYSTERIA2_UP_MBPS,
    val hysteria2DownMbps: Int = DEFAULT_HYSTERIA2_DOWN_MBPS,
    val naiveQuic: Boolean = false,
)
