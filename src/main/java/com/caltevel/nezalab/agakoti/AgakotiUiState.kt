/*
 * Holds everything the app's screen shows as one immutable value: session restore and login, the
 * node list and its selection, routing and connection status, latency and traffic figures, managed
 * devices, update progress and account standing. Every field is a val, so a change means building
 * a new instance, for example with copy. The getters derive display values from the stored fields
 * on each read: days left, account status, and which node and name to show.
 */
package com.caltevel.nezalab.agakoti

import com.caltevel.nezalab.agakoti.data.local.DEFAULT_HYSTERIA2_DOWN_MBPS
import com.caltevel.nezalab.agakoti.data.local.DEFAULT_HYSTERIA2_UP_MBPS
import com.caltevel.nezalab.agakoti.domain.model.AccountBlockReason
import com.caltevel.nezalab.agakoti.domain.model.AccountStatus
import com.caltevel.nezalab.agakoti.domain.model.DeviceSession
import com.caltevel.nezalab.agakoti.domain.model.MaxDevicesState
import com.caltevel.nezalab.agakoti.domain.model.NodeSummary
import com.caltevel.nezalab.agakoti.domain.model.RouteMode
import com.caltevel.nezalab.agakoti.domain.model.UserInfo
import com.caltevel.nezalab.agakoti.domain.model.VmessNode
import com.caltevel.nezalab.agakoti.domain.model.resolveAccountStatus
import com.caltevel.nezalab.agakoti.service.AppUpdatePlan
import com.caltevel.nezalab.agakoti.service.NetworkSpeed

/**
 * The defaults describe the state before a session is restored: restoring is true, the user is
 * logged out, there are no nodes, the connection is disconnected and routing is Rule.
 */
data class AgakotiUiState(
    val restoring: Boolean = true,
    val loggedIn: Boolean = false,
    val busy: Boolean = false,
    val email: String = "",
    val password: String = "",
    val token: String? = null,
    val userInfo: UserInfo? = null,
    val summary: NodeSummary? = null,
    val nodes: List<VmessNode> = emptyList(),
    val selectedNodeId: String? = null,
    val routeMode: RouteMode = RouteMode.Rule,
    val autoSelect: Boolean = false,
    val connectionState: AppConnectionState = AppConnectionState.Disconnected,
    val message: String? = null,
    val maxDevices: MaxDevicesState? = null,
    val latencyByNodeId: Map<String, Int?> = emptyMap(),
    val networkSpeed: NetworkSpeed = NetworkSpeed.Idle,
    val vpnLogs: List<String> = emptyList(),
    val activeNodeName: String? = null,
    val autoEquivalentNodeId: String? = null,
    val interruptExistingConnections: Boolean = false,
    val hysteria2UpMbps: Int = DEFAULT_HYSTERIA2_UP_MBPS,
    val hysteria2DownMbps: Int = DEFAULT_HYSTERIA2_DOWN_MBPS,
    val naiveQuic: Boolean = false,
    val nodeSelectionBusy: Boolean = false,
    val managedDevices: List<DeviceSession> = emptyList(),
    val devicesLoading: Boolean = false,
    val devicesError: String? = null,
    val stoppingDeviceId: Int? = null,
    val updatePlan: AppUpdatePlan? = null,
    val updateDownloading: Boolean = false,
    val updateProgress: Float? = null,
    /** Account access class; null when unknown. */
    val accountClass: Int? = null,
    /** Reason the account is blocked, if any. */
    val accountBlocked: AccountBlockReason? = null,
) {
    /** Days remaining from the node summary, falling back to the user info. */
    val daysLeft: Int? get() = summary?.days ?: userInfo?.days

    /** Account status derived from the days left and the account class. */
    val accountStatus: AccountStatus get() = resolveAccountStatus(daysLeft, accountClass)
    // Looks up selectedNodeId in nodes. If the id is null or matches no node, it falls back to the
    // first node, so it is null only when nodes is empty. For example, id "b" with nodes [a, c]
    // gives a.
    val selectedNode: VmessNode?
        get() = selectedNodeId?.let { id -> nodes.firstOrNull { it.id == id } } ?: nodes.firstOrNull()

    // Does the same lookup for autoEquivalentNodeId, with the same first-node fallback.
    val autoEquivalentNode: VmessNode?
        get() = autoEquivalentNodeId?.let { id -> nodes.firstOrNull { it.id == id } } ?: nodes.firstOrNull()

    // With autoSelect on, a non-blank activeNodeName wins, otherwise the name of
    // autoEquivalentNode is used. A blank value such as " " is skipped. With autoSelect off, only
    // the selected node's name is used.
    val displayNodeName: String?
        get() = if (autoSelect) activeNodeName?.takeIf { it.isNotBlank() } ?: autoEquivalentNode?.name else selectedNode?.name
}
