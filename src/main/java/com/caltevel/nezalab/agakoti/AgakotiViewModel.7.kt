package com.caltevel.nezalab.agakoti

import agakoti.platform.AgakotiVpnService
import android.app.Application
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.data.api.AgakotiApiClient
import com.caltevel.nezalab.agakoti.data.local.NodeCacheStore
import com.caltevel.nezalab.agakoti.domain.model.AccountBlockReason
import com.caltevel.nezalab.agakoti.domain.model.AccountStatus
import com.caltevel.nezalab.agakoti.domain.singbox.GenerateSingBoxConfigOptions
import com.caltevel.nezalab.agakoti.domain.singbox.SingBoxConfigGenerator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AgakotiViewModel(application: Application) : AndroidViewModel(application) {
    private val nodeCacheStore = NodeCacheStore(application)
    private val apiClient = AgakotiApiClient()
    private val configGenerator = SingBoxConfigGenerator()
    private val _uiState = MutableStateFlow(AgakotiUiState())

    fun requestConnect(onPermissionRequired: (Intent) -> Unit) {
        when (_uiState.value.connectionState) {
            AppConnectionState.Connected,
            AppConnectionState.Connecting -> disconnect()
            AppConnectionState.Disconnecting -> Unit
            AppConnectionState.Disconnected -> {
                if (_uiState.value.accountStatus == AccountStatus.Expired) {
                    viewModelScope.launch {
                        // Refresh the nodes, then re-derive the account class and
                        // re-check before blocking.
                        refreshNodesQuietly()
                        // Waits for the account class job, if one was started, so the second
                        // Expired check reads the updated status rather than the stale one.
                        refreshAccountClass()?.join()
                        if (_uiState.value.accountStatus == AccountStatus.Expired) {
                            // Blocking is recorded as a pending reason for the UI to surface
                            // instead of connecting.
                            _uiState.update { it.copy(pendingBlockReason = AccountBlockReason.Connect) }
                        } else {
                            proceedConnect(onPermissionRequired)
                        }
                    }
                } else {
                    proceedConnect(onPermissionRequired)
                }
            }
        }
    }

    /**
     * Best-effort refresh of the cached nodes/summary from the backend, used to re-check account
     * status before gating a connect.
     */
    private suspend fun refreshNodesQuietly() {
        val token = _uiState.value.token?.trim().orEmpty()
        if (token.isEmpty()) return
        // Network or parse failures are swallowed; the cached nodes and summary stay as they were.
        val payload = runCatching { apiClient.fetchNodes(token) }.getOrNull() ?: return
        nodeCacheStore.save(payload)
        _uiState.update {
            // A payload without a summary keeps the previous summary.
            val summary = payload.summary ?: it.summary
            it.copy(
                userInfo = it.userInfo.merge(payload.summary),
                summary = summary,
            )
        }
    }

    private fun proceedConnect(onPermissionRequired: (Intent) -> Unit) {
        val state = _uiState.value
        if (state.selectedNode == null) {
            _uiState.update { it.copy(errorMessage = getApplication<Application>().getString(R.string.no_node_available_refresh_first)) }
            return
        }
        // A non-null intent means VPN consent has not been granted yet; the caller must launch it
        // and start the service after approval.
        val intent = VpnService.prepare(getApplication())
        if (intent != null) {
            onPermissionRequired(intent)
        } else {
            startVpnService()
        }
    }

    fun startVpnService() {
        writeConfigAndStart(
            action = "com.caltevel.nezalab.agakoti.action.START_VPN",
            markConnecting = true,
        )
    }

    private fun reloadVpnService(onFailure: (() -> Unit)? = null) {
        writeConfigAndStart(
            action = "com.caltevel.nezalab.agakoti.action.RELOAD_VPN",
            markConnecting = false,
            onFailure = onFailure,
        )
    }

    private fun writeConfigAndStart(
        action: String,
        markConnecting: Boolean,
        onFailure: (() -> Unit)? = null,
    ) {
        val state = _uiState.value
        // With no selected node nothing is logged, written or started, and onFailure is not
        // called.
        val node = state.selectedNode ?: return
        // Any action other than the reload action is logged as a start.
        val actionName = if (action == "com.caltevel.nezalab.agakoti.action.RELOAD_VPN") "reload" else "start"
        appendVpnLog("prepare $actionName config node=${node.name} host=${node.host}:${node.port} mode=${state.routeMode.wireValue} auto=${state.autoSelect}")
        // Config generation, rule-set copying and file writes run on the IO dispatcher to keep
        // disk work off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val app = getApplication<Application>()
                val ruleSetDir = ensureRuleSetsCopied()
                val configJson = configGenerator.generate(
                    node = node,
                    options = GenerateSingBoxConfigOptions(
                        routeMode = state.routeMode,
                        ruleSetDirectory = ruleSetDir.absolutePath,
                        autoSelect = state.autoSelect,
                        candidateNodes = runtimeCandidateNodes(state),
                        interruptExistingConnections = state.interruptExistingConnections,
                        hysteria2UpMbps = state.hysteria2UpMbps,
                        hysteria2DownMbps = state.hysteria2DownMbps,
                        naiveQuic = state.naiveQuic,
                    ),
                ).toJson()
                // The generated text is parsed back before writing so a malformed config fails
                // here, inside runCatching, and never reaches the service as a file.
                check(Json.parse(configJson).asObjectOrNull() != null) {
                    "Generated sing-box config is not a JSON object"
                }
                val vpnDir = app.filesDir
                val configFile = File(vpnDir, "sing-box-current.json").apply {
                    writeText(configJson)
                }
                appendVpnLog("config written ${configFile.absolutePath} bytes=${configFile.length()}")
                val intent = Intent(app, AgakotiVpnService::class.java)
                    .setAction(action)
                    .putExtra("config_path", configFile.absolutePath)
                    .putExtra("node_name", node.name)
                    .putExtra("auto_tag_names", autoTagNames(node, runtimeCandidateNodes(state)))
                // Starting as a foreground service lets the VPN start from the background on newer
                // Android; the service is expected to call startForeground promptly.
                ContextCompat.startForegroundService(app, intent)
                // Only a start moves the UI to Connecting; a reload keeps the current connection
                // state and just clears the last error.
                if (markConnecting) {
                    _uiState.update { it.copy(connectionState = AppConnectionState.Connecting, errorMessage = null) }
                } else {
                    _uiState.update { it.copy(errorMessage = null) }
                }
            }.onFailure { error ->
                onFailure?.invoke()
                appendVpnLog("prepare $actionName failed: ${error.message ?: error.javaClass.simpleName}")
                _uiState.update {
                        // Any failure, including in a reload, leaves the UI Disconnected; a null
                        // exception message falls back to the localized generic text.
                        it.copy(connectionState = AppConnectionState.Disconnected, errorMessage = error.message ?: getApplication<Application>().getString(R.string.failed_prepare_vpn))
                    }
            }
        }
    }
}
