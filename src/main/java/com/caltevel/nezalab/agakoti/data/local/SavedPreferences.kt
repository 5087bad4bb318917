package com.caltevel.nezalab.agakoti.data.local

import com.caltevel.nezalab.agakoti.domain.model.RouteMode

/**
 * Defaults apply to every field not explicitly set; hysteria2 bandwidth defaults to 30 up and 70
 * down.
 */
data class SavedPreferences(
    val routeMode: RouteMode = RouteMode.Rule,
    val autoSelect: Boolean = false,
    val selectedNodeId: String? = null,
    val autoEquivalentNodeId: String? = null,
    val interruptExistingConnections: Boolean = false,
    val hysteria2UpMbps: Int = 30,
    val hysteria2DownMbps: Int = 70,
    val naiveQuic: Boolean = false,
)
