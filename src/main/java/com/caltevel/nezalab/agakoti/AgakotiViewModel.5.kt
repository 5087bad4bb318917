package com.caltevel.nezalab.agakoti

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltevel.nezalab.agakoti.data.api.AgakotiApiException
import com.caltevel.nezalab.agakoti.data.api.PayApiClient
import com.caltevel.nezalab.agakoti.data.local.NodeCacheStore
import com.caltevel.nezalab.agakoti.data.local.SecureSessionStore
import com.caltevel.nezalab.agakoti.data.local.UserPreferences
import com.caltevel.nezalab.agakoti.domain.model.AccountBlockReason
import com.caltevel.nezalab.agakoti.domain.model.AccountStatus
import com.caltevel.nezalab.agakoti.domain.model.NodeResponse
import com.caltevel.nezalab.agakoti.domain.model.RouteMode
import com.caltevel.nezalab.agakoti.domain.model.VmessNode
import com.caltevel.nezalab.agakoti.domain.model.needsAccountClassCheck
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AgakotiViewModel(application: Application) : AndroidViewModel(application) {
    private var accountClassJob: Job? = null

    private fun refreshAccountClass(): Job? {
        val currentToken = _uiState.value.token?.trim()
        if (currentToken.isNullOrEmpty()) return null
        // A job still running for this class is returned as is, so overlapping calls share one
        // request instead of starting a second fetch.
        accountClassJob?.takeIf { it.isActive }?.let { return it }

        accountClassJob = viewModelScope.launch {
            // Failures here are swallowed by runCatching; the state keeps its previous
            // accountClass.
            runCatching { payApi.fetchAccountClass(currentToken) }
                .onSuccess { latest ->
                    if (latest == null || _uiState.value.token?.trim() != currentToken) return@onSuccess
                    _uiState.update { it.copy(accountClass = latest) }
                    onAccountStatusChanged()
                }
        }
        return accountClassJob
    }

    /** 账号状态变成 Expired/Normal 时联动 VPN：到期断网，非到期清除锁定提示。*/
    private fun onAccountStatusChanged() {
        val current = _uiState.value
        if (current.accountStatus == AccountStatus.Expired) {
            // 到期且隧道仍在运行：断开并记录锁定原因。
            if (isTunnelActive(current.connectionState)) {
                disconnect()
                _uiState.update {
                    it.copy(accountBlocked = AccountBlockReason.Disconnected)
                }
            }
        } else if (current.accountBlocked != null) {
            _uiState.update { it.copy(accountBlocked = null) }
        }
    }

    /** 关闭账号锁定提示。*/
    fun dismissAccountBlocked() {
        _uiState.update { it.copy(accountBlocked = null) }
    }

    private val sessionStore = SecureSessionStore(application)
    private val preferences = UserPreferences(application)
    private val nodeCacheStore = NodeCacheStore(application)
    private val payApi = PayApiClient()
    private val _uiState = MutableStateFlow(AgakotiUiState())

    companion object {
        // 仅这几条鉴权类消息才判定"会话失效"；消息中任意位置出现即算匹配。
        private val AUTH_ERROR_PATTERN = Regex(
            "跳转登录|过期|立即跳转登录|您的账号已被禁用|您的账号已在另一台设备登录|您的账号已在别处登录",
        )
    }

    private fun isAuthError(error: Throwable): Boolean {
        // A null message becomes empty, which matches none of the phrases.
        val message = error.message ?: ""
        // Both conditions must hold: other exception types never count as session loss, even if
        // their message contains one of the phrases.
        return error is AgakotiApiException && AUTH_ERROR_PATTERN.containsMatchIn(message)
    }

    /**
     * 鉴权失败时：断开 VPN，清除会话与节点缓存，重置界面状态并提示重新登录。
     */
    private fun handleAuthFailure() {
        // The tunnel is stopped before the session and node cache are cleared, so no connection
        // keeps running on a cleared session.
        disconnect()
        sessionStore.clear()
        nodeCacheStore.clear()
        _uiState.update {
            it.copy(
                authenticated = false,
                loading = false,
                token = null,
                nodes = emptyList(),
                selectedNodeId = null,
                connectionState = AppConnectionState.Disconnected,
                errorMessage = getApplication<Application>().getString(
                    R.string.session_expired_login_again,
                ),
                logs = emptyList(),
                connectedAt = null,
                connectedNodeId = null,
            )
        }
    }

    private fun loadCachedNodesIntoState() {
        val response = nodeCacheStore.load() ?: return
        applyNodeResponse(response, null)
    }

    private fun applyNodeResponse(response: NodeResponse, message: String?) {
        // The previous selection is kept only if that node still exists in the new list; otherwise
        // the first node is used, or null when the list is empty.
        val selectedNodeId = _uiState.value.selectedNodeId?.takeIf { id ->
            response.nodes.any { it.id == id }
        } ?: response.nodes.firstOrNull()?.id
        val autoEquivalentNodeId = _uiState.value.autoEquivalentNodeId?.takeIf { id ->
            response.nodes.any { it.id == id }
        } ?: response.nodes.firstOrNull()?.id

        // Preferences are written only on an actual change, avoiding a store write on every
        // refresh.
        if (selectedNodeId != _uiState.value.selectedNodeId) {
            preferences.selectedNodeId = selectedNodeId
        }
        if (autoEquivalentNodeId != _uiState.value.autoEquivalentNodeId) {
            preferences.autoEquivalentNodeId = autoEquivalentNodeId
        }

        _uiState.update {
            it.copy(
                nodes = response.nodes,
                summary = response.summary ?: it.summary,
                userInfo = it.userInfo.merge(response.summary),
                selectedNodeId = selectedNodeId,
                autoEquivalentNodeId = autoEquivalentNodeId,
                errorMessage = message,
            )
        }
        // 剩余天数需要时先拉取账号类别，否则直接检查账号状态。
        if (needsAccountClassCheck(_uiState.value.daysLeft)) {
            refreshAccountClass()
        } else {
            onAccountStatusChanged()
        }
    }

    fun selectNode(node: VmessNode) {
        // Captured before the state update below, so the running tunnel can be switched using the
        // old auto flag and node if needed.
        val wasConnected = isTunnelActive(_uiState.value.connectionState)
        val previousAuto = _uiState.value.autoSelect
        val previousNodeId = _uiState.value.selectedNodeId

        preferences.selectedNodeId = node.id
        _uiState.update {
            it.copy(
                selectedNodeId = node.id,
                autoSelect = false,
                errorMessage = null,
            )
        }
        // Picking a node by hand always turns auto selection off, both in state and in
        // preferences.
        preferences.autoSelect = false

        if (wasConnected) {
            viewModelScope.launch {
                applyRuntimeSelection(node.id, previousAuto, previousNodeId)
            }
        }
    }

    fun setRouteMode(routeMode: RouteMode) {
        // Choosing the mode already in use returns early, so the VPN service is not reloaded
        // needlessly.
        if (_uiState.value.routeMode == routeMode) return
        val wasConnected = isTunnelActive(_uiState.value.connectionState)
        preferences.routeMode = routeMode
        _uiState.update {
            it.copy(
                routeMode = routeMode,
                errorMessage = null,
            )
        }
        if (wasConnected) {
            reloadVpnService()
        }
    }
}
