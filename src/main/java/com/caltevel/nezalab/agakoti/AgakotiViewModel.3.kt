package com.caltevel.nezalab.agakoti

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltevel.nezalab.agakoti.data.api.AgakotiApiClient
import com.caltevel.nezalab.agakoti.data.local.NodeCacheStore
import com.caltevel.nezalab.agakoti.data.local.SecureSessionStore
import com.caltevel.nezalab.agakoti.domain.model.DeviceSession
import com.caltevel.nezalab.agakoti.domain.model.LoginResult
import com.caltevel.nezalab.agakoti.domain.model.UserInfo
import com.caltevel.nezalab.agakoti.service.AppUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AgakotiViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var apiClient: AgakotiApiClient
    private lateinit var sessionStore: SecureSessionStore
    private lateinit var nodeCacheStore: NodeCacheStore
    private lateinit var _uiState: MutableStateFlow<AgakotiUiState>
    private lateinit var appUpdater: AppUpdater

    fun stopManagedDevice(device: DeviceSession) {
        // Only one stop runs at a time. A call made while another stop is in flight is dropped,
        // not queued.
        if (_uiState.value.stoppingDeviceId != null) return
        _uiState.update {
            it.copy(
                stoppingDeviceId = device.id,
                devicesError = null,
            )
        }
        viewModelScope.launch {
            runCatching {
                apiClient.stopDevice(device)
            }.onSuccess {
                _uiState.update { current ->
                    current.copy(
                        managedDevices = current.managedDevices.filterNot { it.id == device.id },
                        stoppingDeviceId = null,
                    )
                }
                // The online count is taken from the local list after the removal, not fetched
                // again from the server.
                updateDeviceSummary(_uiState.value.managedDevices.size)
            }.onFailure { error ->
                _uiState.update { it.copy(stoppingDeviceId = null) }
                if (isAuthError(error)) {
                    handleAuthFailure()
                } else {
                    _uiState.update {
                        it.copy(devicesError = error.message ?: getApplication<Application>().getString(R.string.request_failed))
                    }
                }
            }
        }
    }

    fun clearDevicesError() {
        _uiState.update { it.copy(devicesError = null) }
    }

    private fun updateDeviceSummary(onlineDevices: Int) {
        _uiState.update { current ->
            current.copy(
                userInfo = (current.userInfo ?: UserInfo()).copy(onlineDeviceCount = onlineDevices),
            )
        }
    }

    internal fun completeLogin(result: LoginResult, email: String, password: String) {
        // The trimmed token is both stored and kept in state, so the two always match.
        val normalizedToken = result.token.trim()
        sessionStore.save(normalizedToken, email, password)
        _uiState.update {
            it.copy(
                isLoggedIn = true,
                accountIdentifier = result.userInfo?.email ?: email,
                password = "",
                token = normalizedToken,
                userInfo = result.userInfo,
                alarms = null,
                managedDevices = emptyList(),
                devicesError = null,
                pendingStopDevice = null,
                globalMessage = null,
            )
        }
        refreshNodes(false)
        refreshUserInfo()
    }

    fun logout() {
        // Read the token before the state is reset below, because the reset clears it and the
        // server logout needs it.
        val token = _uiState.value.token?.trim().orEmpty()
        disconnect()
        sessionStore.clear()
        nodeCacheStore.clear()
        _uiState.value = AgakotiUiState(isRestoringSession = false, isLoggedIn = false)
        if (token.isNotBlank()) {
            // Server-side logout is best effort; failures are ignored.
            viewModelScope.launch(Dispatchers.IO) {
                runCatching { apiClient.logout(token) }
            }
        }
    }

    private var updateChecked = false
    fun checkForUpdate() {
        if (updateChecked) return
        // Set before launching, so a failed or empty check is not retried in this ViewModel.
        updateChecked = true
        viewModelScope.launch {
            // A failed check or a null plan leaves the state unchanged.
            val plan = runCatching { appUpdater.check() }.getOrNull() ?: return@launch
            _uiState.update { it.copy(availableUpdate = plan) }
        }
    }
}
