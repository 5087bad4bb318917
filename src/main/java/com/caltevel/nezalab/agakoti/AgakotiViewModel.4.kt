package com.caltevel.nezalab.agakoti

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltevel.nezalab.agakoti.data.api.AgakotiApiClient
import com.caltevel.nezalab.agakoti.domain.model.UserInfo
import com.caltevel.nezalab.agakoti.service.AppUpdater
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AgakotiViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val apiClient = AgakotiApiClient(BuildConfig.BASE_URL)
    private val appUpdater = AppUpdater(appContext)

    private val _uiState = MutableStateFlow(AgakotiUiState())

    fun confirmUpdate() {
        val plan = _uiState.value.updatePlan ?: return
        // Without install permission, the settings screen opens and no download starts; the user
        // must confirm again afterwards.
        if (!appUpdater.canInstall()) {
            appUpdater.openUnknownSourcesSettings()
            return
        }
        // A second tap while a download is running is ignored, so only one download runs at a
        // time.
        if (_uiState.value.updateDownloading) return

        _uiState.update {
            it.copy(
                updateDownloading = true,
                updateDownloadProgress = 0f
            )
        }

        viewModelScope.launch {
            runCatching {
                appUpdater.download(plan) { progress ->
                    _uiState.update { state -> state.copy(updateDownloadProgress = progress) }
                }
            }.onSuccess { file ->
                appUpdater.install(file)
                _uiState.update {
                    it.copy(
                        updateDownloading = false
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        updateDownloading = false,
                        updateDownloadProgress = null,
                        errorMessage = getApplication<Application>().getString(R.string.update_download_failed)
                    )
                }
            }
        }
    }

    fun dismissUpdate() {
        // A forced update plan cannot be dismissed; the call leaves the state untouched.
        if (_uiState.value.updatePlan?.forced == true) return
        _uiState.update {
            it.copy(updatePlan = null, updateDownloadProgress = null)
        }
    }

    fun refreshNodes(
        forceMessage: Boolean = true,
        forceAutoSelection: Boolean = false
    ) {
        val currentToken = _uiState.value.token ?: return
        if (currentToken.isBlank()) return

        viewModelScope.launch {
            // Node identity keys are captured before the refresh so that a change in the node set,
            // not a change in order or other fields, decides whether the tunnel reloads.
            val previousNodes = _uiState.value.nodes.map { it.identityKey }.toSet()
            runBusy {
                refreshNodesForToken(
                    token = currentToken,
                    updateMessage = forceMessage
                )
            }
            val updatedNodes = _uiState.value.nodes.map { it.identityKey }.toSet()
            val hasChangedNodes = previousNodes != updatedNodes
            val shouldReloadTunnel = hasChangedNodes &&
                isTunnelActive(_uiState.value.connectionState)
            if (shouldReloadTunnel) {
                reloadVpnService()
            }
            // Auto-selection runs only while the state is Connected, so a refresh that finds no
            // tunnel never triggers a URL test.
            if ((forceAutoSelection || shouldReloadTunnel) &&
                _uiState.value.connectionState == AppConnectionState.Connected
            ) {
                if (shouldReloadTunnel) {
                    // After a tunnel reload, the URL test waits one second so it probes the
                    // reloaded service rather than the old one.
                    delay(1000L)
                }
                requestUrlTest()
            }
        }
    }

    private suspend fun refreshNodesForToken(
        token: String,
        updateMessage: Boolean = true
    ) {
        runCatching { apiClient.fetchNodes(token) }
            .onSuccess { payload ->
                _uiState.update {
                    it.copy(
                        nodes = payload.nodes,
                        summary = payload.summary ?: it.summary,
                        userInfo = it.userInfo?.merge(payload.summary),
                        lastRefreshLabel = payload.refreshedAt,
                        infoMessage = if (updateMessage) {
                            getApplication<Application>().getString(R.string.nodes_updated)
                        } else {
                            it.infoMessage
                        }
                    )
                }
            }
            .onFailure { error ->
                if (isAuthError(error)) {
                    handleAuthFailure()
                } else {
                    _uiState.update {
                        it.copy(errorMessage = error.message ?: getApplication<Application>().getString(R.string.error_node_refresh))
                    }
                }
            }
    }

    private suspend fun renewSessionWithToken(token: String): Boolean {
        // Returns true only when fetching the user info succeeded; any failure returns false, and
        // only auth errors also reset the session.
        return runCatching {
            val freshInfo = apiClient.fetchUserInfo(token)
            applyUserInfo(freshInfo)
            true
        }.getOrElse { error ->
            if (isAuthError(error)) {
                handleAuthFailure()
            }
            false
        }
    }

    private fun applyUserInfo(fresh: UserInfo?) {
        if (fresh == null) return
        _uiState.update { state ->
            val mergedExisting = state.userInfo
            state.copy(
                email = fresh.email ?: state.email,
                userInfo = fresh.merge(state.summary)?.copy(onlineDevices = mergedExisting?.onlineDevices ?: fresh.onlineDevices)
            )
        }
    }

}
