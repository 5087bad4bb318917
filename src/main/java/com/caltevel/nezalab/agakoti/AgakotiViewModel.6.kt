package com.caltevel.nezalab.agakoti

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltevel.nezalab.agakoti.data.local.UserPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

class AgakotiViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = UserPreferences(application)
    private val _uiState = MutableStateFlow(
        AgakotiUiState(
            nodes = initialNodes,
            displayNodes = initialNodes.withoutProtocolGroups(),
            selectedNodeId = preferences.selectedNodeId,
            autoSelect = preferences.autoSelect,
            hysteria2UpMbps = preferences.hysteria2UpMbps,
            hysteria2DownMbps = preferences.hysteria2DownMbps,
            naiveQuic = preferences.naiveQuic,
            interruptExistingConnections = preferences.interruptExistingConnections,
        )
    )

    fun selectAuto() {
        // Read before any state change, because the previous mode and node are needed to roll back
        // if the running tunnel cannot be switched.
        val wasTunnelActive = isTunnelActive(_uiState.value.connectionState)
        val previousAutoSelect = _uiState.value.autoSelect
        val previousNodeId = _uiState.value.selectedNodeId
        preferences.autoSelect = true
        // When no node is equivalent to auto, the stored node id is left as it was, so a later
        // switch back to manual keeps the last choice.
        _uiState.value.autoEquivalentNodeId?.let {
            preferences.selectedNodeId = it
        }
        _uiState.update { state ->
            state.copy(
                autoSelect = true,
                selectedNodeId = state.autoEquivalentNodeId ?: state.selectedNodeId,
                connectionError = null,
            )
        }
        // Outbound switching only matters while the tunnel is up or coming up; otherwise the saved
        // preference takes effect on the next start.
        if (wasTunnelActive) {
            viewModelScope.launch {
                applyRuntimeSelection("auto-select", previousAutoSelect, previousNodeId)
            }
        }
    }

    // Switches the running tunnel's outbound; falls back to a full reload if the service refuses.
    private suspend fun applyRuntimeSelection(tag: String, previousAutoSelect: Boolean, previousNodeId: String?) {
        _uiState.update { it.copy(isBusy = true, connectionError = null) }
        // Captured before the service call, so the selection made by the caller is restored after
        // a failed reload instead of one changed meanwhile.
        val targetNodeId = _uiState.value.selectedNodeId
        val selected = requestServiceCommand(
            "com.caltevel.nezalab.agakoti.action.SELECT_OUTBOUND",
            tag,
        )
        if (!selected) {
            reloadVpnService {
                preferences.selectedNodeId = previousNodeId
                preferences.autoSelect = previousAutoSelect
                _uiState.update {
                    it.copy(selectedNodeId = previousNodeId, autoSelect = previousAutoSelect, isBusy = false)
                }
            }
            // Runs after reloadVpnService returns, so the failure callback's rollback of
            // selectedNodeId may be overwritten here; isBusy is cleared on both paths.
            _uiState.update { it.copy(selectedNodeId = targetNodeId, isBusy = false) }
            return
        }
        // Runs only after a successful switch, so existing flows move to the new outbound rather
        // than lingering on the old one.
        if (_uiState.value.interruptExistingConnections) {
            requestServiceCommand("com.caltevel.nezalab.agakoti.action.CLOSE_CONNECTIONS")
        }
        _uiState.update { it.copy(isBusy = false) }
    }

    fun setInterruptExistingConnections(enabled: Boolean) {
        // Skipping unchanged values avoids a needless tunnel reload.
        if (_uiState.value.interruptExistingConnections == enabled) return
        val previousValue = _uiState.value.interruptExistingConnections
        preferences.interruptExistingConnections = enabled
        _uiState.update {
            it.copy(interruptExistingConnections = enabled, connectionError = null)
        }
        // The setting is applied at tunnel start, so an active tunnel is reloaded; the callback
        // restores the old value if the reload fails.
        if (isTunnelActive(_uiState.value.connectionState)) {
            reloadVpnService {
                preferences.interruptExistingConnections = previousValue
                _uiState.update { it.copy(interruptExistingConnections = previousValue) }
            }
        }
    }

    fun setHysteria2Bandwidth(upMbps: Int, downMbps: Int) {
        // Negative input is clamped, so -5 up and 20 down are stored as 0 and 20.
        val upload = upMbps.coerceAtLeast(0)
        val download = downMbps.coerceAtLeast(0)
        val currentState = _uiState.value
        // Compared after clamping, so -3 when 0 is already stored causes no reload.
        if (currentState.hysteria2UpMbps == upload && currentState.hysteria2DownMbps == download) return

        val previousUpload = currentState.hysteria2UpMbps
        val previousDownload = currentState.hysteria2DownMbps
        preferences.setHysteria2Bandwidth(upload, download)
        _uiState.update {
            it.copy(hysteria2UpMbps = upload, hysteria2DownMbps = download, connectionError = null)
        }
        if (isTunnelActive(_uiState.value.connectionState)) {
            reloadVpnService {
                preferences.setHysteria2Bandwidth(previousUpload, previousDownload)
                _uiState.update {
                    it.copy(hysteria2UpMbps = previousUpload, hysteria2DownMbps = previousDownload)
                }
            }
        }
    }

    fun setNaiveQuic(enabled: Boolean) {
        if (_uiState.value.naiveQuic == enabled) return
        val previousValue = _uiState.value.naiveQuic
        preferences.naiveQuic = enabled
        _uiState.update { it.copy(naiveQuic = enabled, connectionError = null) }
        if (isTunnelActive(_uiState.value.connectionState)) {
            reloadVpnService {
                preferences.naiveQuic = previousValue
                _uiState.update { it.copy(naiveQuic = previousValue) }
            }
        }
    }

    private fun requestUrlTest() {
        viewModelScope.launch {
            requestServiceCommand("com.caltevel.nezalab.agakoti.action.URL_TEST")
        }
    }

    /**
     * Connecting counts as active so a change made mid-start still reaches the service.
     */
    private fun isTunnelActive(connectionState: AppConnectionState): Boolean =
        connectionState == AppConnectionState.Connected || connectionState == AppConnectionState.Connecting
}
