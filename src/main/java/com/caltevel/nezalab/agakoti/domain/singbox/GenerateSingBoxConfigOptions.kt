/*
 * Bundles the settings for building a sing-box configuration, each with a default: route mode,
 * rule-set directory, optional auto-selection over candidate nodes with probe URL, interval and
 * tolerance, Hysteria2 bandwidth values and a naive QUIC flag.
 */
package com.caltevel.nezalab.agakoti.domain.singbox

import com.caltevel.nezalab.agakoti.domain.model.RouteMode
import com.caltevel.nezalab.agakoti.domain.model.VmessNode

data class GenerateSingBoxConfigOptions(
    val routeMode: RouteMode = RouteMode.Rule,
    val ruleSetDir: String = "rule-sets",
    val autoSelect: Boolean = false,
    val candidateNodes: List<VmessNode> = emptyList(),
    val autoSelectUrl: String = "http://www.gstatic.com/generate_204",
    val autoSelectInterval: String = "3m",
    val autoSelectTolerance: Int = 50,
    val interruptExistingConnections: Boolean = false,
    val hysteria2UpMbps: Int = 0,
    val hysteria2DownMbps: Int = 0,
    val naiveQuic: Boolean = false,
)
