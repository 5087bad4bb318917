/*
 * Holds the app's whole screen state in one StateFlow and drives sign-in, device management, node
 * lists, app updates and the VPN tunnel from it. Public actions check their input, update
 * _uiState, and launch coroutines that call the API clients, stores and task classes. runBusy
 * wraps the task-style flows so busy and error messages are handled in one place. The VPN service
 * is driven only through Intents: start and reload first write a generated sing-box config file,
 * and short commands wait for a result receiver under a timeout. Status broadcasts from the
 * service come back through a registered receiver that updates connection state, latencies and the
 * auto-picked node, and settings changed while the tunnel runs trigger a reload with a rollback
 * callback.
 */
package com.caltevel.nezalab.agakoti

import agakoti.platform.AgakotiVpnService
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.data.api.AgakotiApiClient
import com.caltevel.nezalab.agakoti.data.api.AgakotiApiException
import com.caltevel.nezalab.agakoti.data.api.AgakotiMaxDevicesException
import com.caltevel.nezalab.agakoti.data.api.AuthDevicePayloadFactory
import com.caltevel.nezalab.agakoti.data.api.PayApiClient
import com.caltevel.nezalab.agakoti.data.local.NodeCacheStore
import com.caltevel.nezalab.agakoti.data.local.SecureSessionStore
import com.caltevel.nezalab.agakoti.data.local.UserPreferences
import com.caltevel.nezalab.agakoti.domain.model.AccountBlockReason
import com.caltevel.nezalab.agakoti.domain.model.AccountStatus
import com.caltevel.nezalab.agakoti.domain.model.DeviceSession
import com.caltevel.nezalab.agakoti.domain.model.LoginResult
import com.caltevel.nezalab.agakoti.domain.model.NodeResponse
import com.caltevel.nezalab.agakoti.domain.model.NodeSummary
import com.caltevel.nezalab.agakoti.domain.model.RouteMode
import com.caltevel.nezalab.agakoti.domain.model.UserInfo
import com.caltevel.nezalab.agakoti.domain.model.VmessNode
import com.caltevel.nezalab.agakoti.domain.model.needsAccountClassCheck
import com.caltevel.nezalab.agakoti.domain.singbox.GenerateSingBoxConfigOptions
import com.caltevel.nezalab.agakoti.domain.singbox.SingBoxConfigGenerator
import com.caltevel.nezalab.agakoti.service.AppUpdater
import com.caltevel.nezalab.agakoti.service.NetworkSpeedMonitor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * An AndroidViewModel, so it can reach the Application context for string resources, stores,
 * assets and service Intents.
 */
class AgakotiViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * The running account-class fetch, kept so refreshAccountClass can hand back the same Job
     * instead of starting a second request while one is still active.
     */
    private var accountClassJob: Job? = null
    /**
     * Set on the first checkForUpdate call before the check runs, so later calls do nothing for
     * the lifetime of this ViewModel, even if that first check failed.
     */
    private var updateChecked: Boolean = false
    private val sessionStore = SecureSessionStore(application)
    private val preferences = UserPreferences(application)
    /**
     * Internal rather than private, so code elsewhere in the module that is given this ViewModel
     * can reach the cache, the API client and the payload factory.
     */
    internal val nodeCacheStore = NodeCacheStore(application)
    private val appUpdater = AppUpdater(application)
    /**
     * The fallback base URL is supplied as a lambda, so the client asks appUpdater for it when it
     * needs it rather than taking a fixed value at construction.
     */
    internal val apiClient = AgakotiApiClient(
        fallbackBaseUrlProvider = { appUpdater.fallbackBaseUrl() },
    )
    internal val devicePayloadFactory = AuthDevicePayloadFactory(application)
    private val configGenerator = SingBoxConfigGenerator()
    private val speedMonitor = NetworkSpeedMonitor()
    private val payApi = PayApiClient()

    // Time at which each node was first seen with a zero latency. Cleared whenever the VPN goes down.
    private val zeroLatencySeenAt = mutableMapOf<String, Long>()

    // Receives status updates broadcast by the VPN service.
    private val vpnStatusReceiver = object : BroadcastReceiver() {
        // Every broadcast is handled in the same order: log line first, then selected tag and
        // latencies, then the status switch; a missing or unknown status still applies the log and
        // latency parts.
        override fun onReceive(context: Context?, intent: Intent?) {
            // The filter registered in init matches only this action; this check returns early for
            // a null intent or any other action.
            if (intent?.action != "com.caltevel.nezalab.agakoti.action.VPN_STATUS") return
            // Blank log extras are skipped, so the log list holds only real lines.
            intent.getStringExtra("log")?.takeIf { it.isNotBlank() }?.let { appendVpnLog(it) }
            // Runs for every broadcast, so latency and auto-selection updates are applied even
            // when a broadcast carries no status change.
            ingestKernelGroup(
                selectedTag = intent.getStringExtra("selected_tag"),
                latencySnapshot = intent.getStringExtra("latency_snapshot"),
            )
            when (intent.getStringExtra("status")) {
                "connected" -> {
                    // The speed monitor runs only while connected; the disconnected and error
                    // branches and disconnect() all stop it.
                    speedMonitor.start()
                    // A blank or missing node name keeps the name already shown rather than
                    // clearing it.
                    val name = intent.getStringExtra("active_node_name")
                    _uiState.update {
                        it.copy(
                            connectionState = AppConnectionState.Connected,
                            message = null,
                            activeNodeName = name?.takeIf(String::isNotBlank) ?: it.activeNodeName,
                        )
                    }
                }
                "disconnected" -> {
                    speedMonitor.stop()
                    // Clearing the zero-latency timers gives any node that reads zero after the
                    // next connect a fresh grace window.
                    zeroLatencySeenAt.clear()
                    // Latencies are emptied so that readings from the old tunnel are not shown
                    // once it is down.
                    _uiState.update {
                        it.copy(
                            connectionState = AppConnectionState.Disconnected,
                            latencyByNodeId = emptyMap(),
                            activeNodeName = null,
                        )
                    }
                }
                "error" -> {
                    speedMonitor.stop()
                    zeroLatencySeenAt.clear()
                    _uiState.update {
                        // The service's error text is shown when it is present and non-blank;
                        // otherwise a generic start-failure string from resources is used.
                        it.copy(
                            connectionState = AppConnectionState.Disconnected,
                            message = intent.getStringExtra("error")?.takeIf(String::isNotBlank)
                                ?: getApplication<Application>().getString(R.string.vpn_failed_to_start),
                            latencyByNodeId = emptyMap(),
                            activeNodeName = null,
                        )
                    }
                }
            }
        }
    }

    /**
     * Every change goes through update { copy(...) }, which retries on contention, so the receiver
     * and concurrent coroutines each apply their change to the latest value.
     */
    internal val _uiState = MutableStateFlow(AgakotiUiState())
    /**
     * The read-only view the UI collects.
     */
    val uiState: StateFlow<AgakotiUiState> = _uiState.asStateFlow()

    /**
     * This block sits after _uiState because property initializers and init blocks run in source
     * order, and restore and the receiver both write to _uiState.
     */
    init {
        // Registered as not exported, so only broadcasts from within the app reach it; onCleared
        // unregisters it.
        ContextCompat.registerReceiver(
            /* context = */ application,
            /* receiver = */ vpnStatusReceiver,
            /* filter = */ IntentFilter("com.caltevel.nezalab.agakoti.action.VPN_STATUS"),
            /* flags = */ ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // restore runs first so the token and saved settings are in state before the node refresh
        // and the status query rely on them.
        restore()
        observeSpeed()
        // Asks the service to report its current status, so a tunnel that is already running when
        // the ViewModel is created shows up through the receiver.
        queryVpnStatus()
    }

    /**
     * The collection is tied to viewModelScope, so it stops when the ViewModel is cleared.
     */
    private fun observeSpeed() {
        viewModelScope.launch {
            speedMonitor.speed.collect(SpeedCollector(this@AgakotiViewModel))
        }
    }

    /**
     * Editing either credential field also clears any shown message.
     */
    fun updateEmail(value: String) {
        _uiState.update { it.copy(email = value, message = null) }
    }

    fun updatePassword(value: String) {
        _uiState.update { it.copy(password = value, message = null) }
    }

    /**
     * Checks the input locally, then runs LoginTask inside runBusy, which sets busy, turns any
     * thrown error into message and clears busy at the end.
     */
    fun login() {
        val state = _uiState.value
        // Only the email is trimmed; the password is passed exactly as typed, and one made only of
        // spaces is rejected by isBlank.
        val email = state.email.trim()
        val password = state.password
        if (email.isBlank() || password.isBlank()) {
            _uiState.update {
                it.copy(
                    message = getApplication<Application>().getString(R.string.enter_email_and_password),
                )
            }
            return
        }
        viewModelScope.launch {
            runBusy {
                LoginTask(this@AgakotiViewModel, email, password).run()
            }
        }
    }

    /**
     * Requests a login verification code for [email].
     */
    fun sendLoginCode(email: String, onSuccess: () -> Unit) {
        // The task receives the trimmed value; onSuccess is passed on to it and is never called by
        // runBusy itself.
        val target = email.trim()
        if (target.isBlank()) {
            _uiState.update {
                it.copy(message = getApplication<Application>().getString(R.string.required_email_or_phone))
            }
            return
        }
        viewModelScope.launch {
            runBusy {
                SendLoginCodeTask(this@AgakotiViewModel, target, onSuccess).run()
            }
        }
    }

    fun loginWithCode(email: String, code: String) {
        val cleanEmail = email.trim()
        val cleanCode = code.trim()
        // The code must be at least six characters after trimming; longer codes pass this check
        // unchanged.
        if (cleanEmail.isBlank() || cleanCode.length < 6) {
            _uiState.update { it.copy(message = getApplication<Application>().getString(R.string.invalid_code)) }
            return
        }
        viewModelScope.launch { runBusy { LoginWithCodeTask(this@AgakotiViewModel, cleanEmail, cleanCode).run() } }
    }

    fun sendSignUpCode(email: String, onSuccess: () -> Unit) {
        val value = email.trim()
        if (value.isBlank()) {
            _uiState.update { it.copy(message = getApplication<Application>().getString(R.string.required_email_or_phone)) }
            return
        }
        viewModelScope.launch { runBusy { SendSignUpCodeTask(this@AgakotiViewModel, value, onSuccess).run() } }
    }

    fun register(name: String, email: String, password: String, code: String, onSuccess: () -> Unit) {
        val cleanName = name.trim()
        val cleanEmail = email.trim()
        val cleanCode = code.trim()
        // Checks run in this order and only the first failure is shown; e.g. a two-letter name
        // with a blank email reports only the name error.
        val error = when {
            cleanName.length < 3 -> getApplication<Application>().getString(R.string.invalid_name)
            cleanEmail.isBlank() -> getApplication<Application>().getString(R.string.required_email_or_phone)
            // The password is measured untrimmed, so six spaces pass this length check.
            password.length < 6 -> getApplication<Application>().getString(R.string.password_invalid)
            cleanCode.length < 6 -> getApplication<Application>().getString(R.string.invalid_code)
            else -> null
        }
        if (error != null) {
            _uiState.update { it.copy(message = error) }
            return
        }
        viewModelScope.launch { runBusy { RegisterTask(this@AgakotiViewModel, cleanName, cleanEmail, password, cleanCode, onSuccess).run() } }
    }

    /**
     * Goes through runBusy, so a failure becomes the general message; stopManagedDevice below
     * instead tracks its own stoppingDeviceId and devicesError.
     */
    fun stopDevice(device: DeviceSession) {
        viewModelScope.launch { runBusy { StopDeviceAction(this@AgakotiViewModel, device).run() } }
    }

    /**
     * Clears the state that runBusy stores in maxDevices when it catches an
     * AgakotiMaxDevicesException.
     */
    fun dismissMaxDevices() {
        _uiState.update { it.copy(maxDevices = null) }
    }

    fun loadManagedDevices() {
        // devicesLoading makes overlapping calls return early; it is set before the coroutine
        // starts, so a second call made before the first one's request starts is also rejected.
        if (_uiState.value.devicesLoading) return
        val currentToken = _uiState.value.token?.trim().orEmpty()
        // Without a token there is nothing to fetch, and state is left untouched.
        if (currentToken.isBlank()) return

        _uiState.update { it.copy(devicesLoading = true, devicesError = null) }
        viewModelScope.launch {
            val response = runCatching { apiClient.fetchDevices(currentToken) }
            response.onSuccess { devices ->
                if (devices.isNotEmpty()) {
                    updateDeviceSummary(devices.size)
                }
                _uiState.update { state ->
                    state.copy(
                        managedDevices = devices,
                        devicesLoading = false
                    )
                }
            }
            response.onFailure { error ->
                if (isAuthError(error)) {
                    // handleAuthFailure does not touch devicesLoading, so it is cleared separately
                    // afterwards.
                    handleAuthFailure()
                    _uiState.update { it.copy(devicesLoading = false) }
                } else {
                    _uiState.update {
                        it.copy(
                            devicesLoading = false,
                            devicesError = error.message ?: getApplication<Application>().getString(R.string.request_failed)
                        )
                    }
                }
            }
        }
    }

    fun stopManagedDevice(device: DeviceSession) {
        // Only one device can be stopping at a time; a second request while one is in flight is
        // ignored.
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
                // On success the device is removed locally by id instead of reloading the list
                // from the server.
                _uiState.update { current ->
                    current.copy(
                        managedDevices = current.managedDevices.filterNot { it.id == device.id },
                        stoppingDeviceId = null,
                    )
                }
                // Reads the list after the update above, so the count already leaves out the
                // stopped device.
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

    /**
     * Writes only onlineDevices; when userInfo is null an empty UserInfo is created to hold the
     * count.
     */
    private fun updateDeviceSummary(onlineDevices: Int) {
        _uiState.update { current ->
            current.copy(
                userInfo = (current.userInfo ?: UserInfo()).copy(onlineDevices = onlineDevices),
            )
        }
    }

    internal fun completeLogin(result: LoginResult, email: String, password: String?) {
        val normalizedToken = result.token.trim()
        // The session is saved before the state switches to loggedIn, so a restart after this
        // point can restore it; the password may be null.
        sessionStore.save(normalizedToken, email, password)
        // The server's email wins over the typed one, the password field is emptied, and the
        // device list and its error are reset for the new account.
        _uiState.update {
            it.copy(
                loggedIn = true,
                email = result.userInfo?.email ?: email,
                password = "",
                token = normalizedToken,
                userInfo = result.userInfo,
                managedDevices = emptyList(),
                devicesError = null,
                message = null,
            )
        }
        // Both refreshes read the token just placed in state; the node refresh runs without
        // forcing a message.
        refreshNodes(false)
        refreshUserInfo()
    }

    fun logout() {
        // The token is read before anything is cleared, because the state reset below drops it and
        // the server logout still needs it.
        val token = _uiState.value.token?.trim().orEmpty()
        // The tunnel is stopped before the session and cache are dropped.
        disconnect()
        sessionStore.clear()
        nodeCacheStore.clear()
        // Replaces the whole state rather than copying it, so every account field, including
        // nodes, logs and userInfo, goes back to its default.
        _uiState.value = AgakotiUiState(restoring = false, loggedIn = false)
        // The settings stored on the device stay; reading them back keeps the state in step with
        // them, so the next sign-in does not overwrite the saved node.
        restore()
        if (token.isNotBlank()) {
            // Server-side logout is best effort; failures are ignored.
            viewModelScope.launch(Dispatchers.IO) {
                runCatching { apiClient.logout(token) }
            }
        }
    }

    fun checkForUpdate() {
        if (updateChecked) return
        updateChecked = true
        viewModelScope.launch {
            // A thrown error and a null plan both end the coroutine without touching state, so no
            // update prompt appears.
            val plan = runCatching { appUpdater.check() }.getOrNull() ?: return@launch
            _uiState.update { it.copy(updatePlan = plan) }
        }
    }

    fun confirmUpdate() {
        // Without a pending plan there is nothing to download.
        val plan = _uiState.value.updatePlan ?: return
        // When this app may not install packages, only the settings screen is opened and nothing
        // is downloaded; the user has to confirm again afterwards.
        if (!appUpdater.canInstall()) {
            appUpdater.openUnknownSourcesSettings()
            return
        }
        // Checked after the permission step, so a repeated confirm while a download runs does
        // nothing.
        if (_uiState.value.updateDownloading) return

        _uiState.update {
            it.copy(
                updateDownloading = true,
                updateProgress = 0f
            )
        }

        viewModelScope.launch {
            runCatching {
                // The progress callback writes each value straight into updateProgress.
                appUpdater.download(plan) { progress ->
                    _uiState.update { state -> state.copy(updateProgress = progress) }
                }
            }.onSuccess { file ->
                appUpdater.install(file)
                // updateProgress is kept after success, whereas the failure branch resets it to
                // null and shows a message.
                _uiState.update {
                    it.copy(
                        updateDownloading = false
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        updateDownloading = false,
                        updateProgress = null,
                        message = getApplication<Application>().getString(R.string.update_download_failed)
                    )
                }
            }
        }
    }

    fun dismissUpdate() {
        // A forced plan cannot be dismissed; it stays in state.
        if (_uiState.value.updatePlan?.forced == true) return
        _uiState.update {
            it.copy(updatePlan = null, updateProgress = null)
        }
    }

    /**
     * Refreshes the node list through NodesRefresher under runBusy, then compares node identity
     * keys before and after to decide whether a running tunnel needs its config rebuilt.
     */
    fun refreshNodes(
        forceMessage: Boolean = true,
        forceAutoSelection: Boolean = false
    ) {
        // A null or blank token skips the refresh entirely.
        val currentToken = _uiState.value.token ?: return
        if (currentToken.isBlank()) return

        viewModelScope.launch {
            // Compared as sets of identityKey, so a change in order alone, or in fields outside
            // the key, does not count as a change.
            val previousNodes = _uiState.value.nodes.map { it.identityKey }.toSet()
            runBusy {
                NodesRefresher(this@AgakotiViewModel, forceMessage, currentToken).run()
            }
            val updatedNodes = _uiState.value.nodes.map { it.identityKey }.toSet()
            val hasChangedNodes = previousNodes != updatedNodes
            // A reload happens only when the node set changed and the tunnel is connected or
            // connecting.
            val shouldReloadTunnel = hasChangedNodes &&
                isTunnelActive(_uiState.value.connectionState)
            if (shouldReloadTunnel) {
                reloadVpnService()
            }
            // The URL test is sent only when actually connected; e.g. forceAutoSelection while
            // still connecting does nothing here.
            if ((forceAutoSelection || shouldReloadTunnel) &&
                _uiState.value.connectionState == AppConnectionState.Connected
            ) {
                if (shouldReloadTunnel) {
                    // Gives the reloaded service a second before the URL test command is sent.
                    delay(1000L)
                }
                requestUrlTest()
            }
        }
    }

    /**
     * Returns true only when fetchUserInfo succeeds; any failure returns false, and only auth-like
     * API errors also sign the user out.
     */
    private suspend fun renewSessionWithToken(token: String): Boolean {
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

    /**
     * A null result leaves state untouched. An existing onlineDevices count wins over the fetched
     * one, so a count taken from the device list survives this refresh; the fetched email replaces
     * the shown one when present.
     */
    private fun applyUserInfo(fresh: UserInfo?) {
        if (fresh == null) return
        _uiState.update { state ->
            val existing = state.userInfo
            state.copy(
                email = fresh.email ?: state.email,
                userInfo = fresh.merge(state.summary)?.copy(onlineDevices = existing?.onlineDevices ?: fresh.onlineDevices)
            )
        }
    }

    /**
     * Returns null without a token, the running job when one is active, or a new job, so callers
     * can join it to wait for the result.
     */
    private fun refreshAccountClass(): Job? {
        val currentToken = _uiState.value.token?.trim()
        if (currentToken.isNullOrEmpty()) return null
        accountClassJob?.takeIf { it.isActive }?.let { return it }

        accountClassJob = viewModelScope.launch {
            // The result is dropped when it is null or when the token changed while the request
            // ran, so a late reply cannot write into another session; errors are ignored.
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
                // disconnect only moves the state to Disconnecting; the blocked reason is set
                // right after, while the service is still stopping.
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

    /**
     * Both the type and the message count: only an AgakotiApiException whose message matches
     * AUTH_ERROR_PATTERN qualifies, e.g. one mentioning "401"; any other exception type, or a null
     * message, does not.
     */
    internal fun isAuthError(error: Throwable): Boolean {
        val message = error.message ?: ""
        return error is AgakotiApiException && AUTH_ERROR_PATTERN.containsMatchIn(message)
    }

    /**
     * 鉴权失败时：断开 VPN，清除会话与节点缓存，重置界面状态并提示重新登录。
     */
    internal fun handleAuthFailure() {
        // Only the state copy below is reset: userInfo, summary and managedDevices keep their
        // values, and the saved node preferences stay on disk.
        disconnect()
        sessionStore.clear()
        nodeCacheStore.clear()
        _uiState.update {
            it.copy(
                loggedIn = false,
                busy = false,
                token = null,
                nodes = emptyList(),
                selectedNodeId = null,
                connectionState = AppConnectionState.Disconnected,
                message = getApplication<Application>().getString(
                    R.string.session_expired_login_again,
                ),
                vpnLogs = emptyList(),
            )
        }
    }

    /**
     * Shows the last saved node list at once on restore, with no message, before the network
     * refresh finishes.
     */
    private fun loadCachedNodesIntoState() {
        val response = nodeCacheStore.load() ?: return
        applyNodeResponse(response, null)
    }

    /**
     * Replaces the node list and keeps both saved ids valid for it, then decides whether the
     * account class must be fetched before account status is checked.
     */
    internal fun applyNodeResponse(response: NodeResponse, message: String?) {
        // Keeps the current selection when its id is still in the new list, else falls back to the
        // first node; e.g. "b" selected with new nodes [a, c] becomes "a", and an empty list gives
        // null.
        val selectedNodeId = _uiState.value.selectedNodeId?.takeIf { id ->
            response.nodes.any { it.id == id }
        } ?: response.nodes.firstOrNull()?.id
        // The auto-equivalent id follows the same keep-or-first rule, independently of the
        // selection.
        val autoEquivalentNodeId = _uiState.value.autoEquivalentNodeId?.takeIf { id ->
            response.nodes.any { it.id == id }
        } ?: response.nodes.firstOrNull()?.id

        // Preferences are written only when an id actually changes, not on every refresh.
        if (selectedNodeId != _uiState.value.selectedNodeId) {
            preferences.setSelectedNodeId(selectedNodeId)
        }
        if (autoEquivalentNodeId != _uiState.value.autoEquivalentNodeId) {
            preferences.setAutoEquivalentNodeId(autoEquivalentNodeId)
        }

        // The summary also refreshes userInfo through merge, and message replaces whatever was
        // shown, even with null.
        _uiState.update {
            it.copy(
                nodes = response.nodes,
                summary = response.summary ?: it.summary,
                userInfo = it.userInfo.merge(response.summary),
                selectedNodeId = selectedNodeId,
                autoEquivalentNodeId = autoEquivalentNodeId,
                message = message,
            )
        }
        // 剩余天数需要时先拉取账号类别，否则直接检查账号状态。
        if (needsAccountClassCheck(_uiState.value.daysLeft)) {
            refreshAccountClass()
        } else {
            onAccountStatusChanged()
        }
    }

    /**
     * Saves the choice and turns auto-select off at once; if the tunnel is up, the switch is
     * applied live with the old values passed along for rollback.
     */
    fun selectNode(node: VmessNode) {
        // Connecting counts as active too, so a pick made during connect is also sent to the
        // service.
        val wasConnected = isTunnelActive(_uiState.value.connectionState)
        val previousAuto = _uiState.value.autoSelect
        val previousNodeId = _uiState.value.selectedNodeId

        preferences.setSelectedNodeId(node.id)
        _uiState.update {
            it.copy(
                selectedNodeId = node.id,
                autoSelect = false,
                message = null,
            )
        }
        preferences.setAutoSelect(false)

        if (wasConnected) {
            viewModelScope.launch {
                applyRuntimeSelection(node.id, previousAuto, previousNodeId)
            }
        }
    }

    fun setRouteMode(routeMode: RouteMode) {
        // Picking the current mode returns early with no reload; a route change is applied only by
        // reloading the config while the tunnel is active.
        if (_uiState.value.routeMode == routeMode) return
        val wasConnected = isTunnelActive(_uiState.value.connectionState)
        preferences.setRouteMode(routeMode)
        _uiState.update {
            it.copy(
                routeMode = routeMode,
                message = null,
            )
        }
        if (wasConnected) {
            reloadVpnService()
        }
    }

    /**
     * Switches to auto mode and shows the kernel's last pick, if any, as selected; the live
     * command uses the group tag "auto-select" instead of a node id.
     */
    fun selectAuto() {
        val wasTunnelActive = isTunnelActive(_uiState.value.connectionState)
        val previousAutoSelect = _uiState.value.autoSelect
        val previousNodeId = _uiState.value.selectedNodeId
        preferences.setAutoSelect(true)
        // Without a known auto-equivalent node the saved selection stays as it is.
        _uiState.value.autoEquivalentNodeId?.let {
            preferences.setSelectedNodeId(it)
        }
        _uiState.update { state ->
            state.copy(
                autoSelect = true,
                selectedNodeId = state.autoEquivalentNodeId ?: state.selectedNodeId,
                message = null,
            )
        }
        if (wasTunnelActive) {
            viewModelScope.launch {
                applyRuntimeSelection("auto-select", previousAutoSelect, previousNodeId)
            }
        }
    }

    // Switches the running tunnel's outbound; falls back to a full reload if the service refuses.
    private suspend fun applyRuntimeSelection(tag: String, previousAutoSelect: Boolean, previousNodeId: String?) {
        // nodeSelectionBusy spans the command and any fallback; both return paths below clear it.
        _uiState.update { it.copy(nodeSelectionBusy = true, message = null) }
        // Captured before the command so the fallback path can put back the node the user chose.
        val targetNodeId = _uiState.value.selectedNodeId
        // False when the service refuses, when the start call fails, or when no reply comes within
        // COMMAND_TIMEOUT_MS (three seconds).
        val selected = requestServiceCommand(
            "com.caltevel.nezalab.agakoti.action.SELECT_OUTBOUND",
            tag,
        )
        if (!selected) {
            // The rollback lambda runs only if preparing the config or starting the service throws
            // inside writeConfigAndStart.
            reloadVpnService {
                preferences.setSelectedNodeId(previousNodeId)
                preferences.setAutoSelect(previousAutoSelect)
                _uiState.update {
                    it.copy(selectedNodeId = previousNodeId, autoSelect = previousAutoSelect, nodeSelectionBusy = false)
                }
            }
            // Runs after reloadVpnService returns, so the failure callback's rollback of
            // selectedNodeId may be overwritten here; nodeSelectionBusy is cleared on both paths.
            _uiState.update { it.copy(selectedNodeId = targetNodeId, nodeSelectionBusy = false) }
            return
        }
        // With the setting on, existing connections are closed after a successful switch; this
        // command's result is not checked.
        if (_uiState.value.interruptExistingConnections) {
            requestServiceCommand("com.caltevel.nezalab.agakoti.action.CLOSE_CONNECTIONS")
        }
        _uiState.update { it.copy(nodeSelectionBusy = false) }
    }

    fun setInterruptExistingConnections(enabled: Boolean) {
        // An unchanged value returns early, so no reload happens.
        if (_uiState.value.interruptExistingConnections == enabled) return
        val previousValue = _uiState.value.interruptExistingConnections
        preferences.setInterruptExistingConnections(enabled)
        _uiState.update {
            it.copy(interruptExistingConnections = enabled, message = null)
        }
        if (isTunnelActive(_uiState.value.connectionState)) {
            // The rollback puts back both the preference and the state when the reload cannot be
            // prepared or sent.
            reloadVpnService {
                preferences.setInterruptExistingConnections(previousValue)
                _uiState.update { it.copy(interruptExistingConnections = previousValue) }
            }
        }
    }

    fun setHysteria2Bandwidth(upMbps: Int, downMbps: Int) {
        // Negative values are clamped to zero first, so e.g. (-5, 100) is stored as (0, 100).
        val upload = upMbps.coerceAtLeast(0)
        val download = downMbps.coerceAtLeast(0)
        val currentState = _uiState.value
        // Compared after clamping, so a repeat of the same clamped pair returns without a reload.
        if (currentState.hysteria2UpMbps == upload && currentState.hysteria2DownMbps == download) return

        val previousUpload = currentState.hysteria2UpMbps
        val previousDownload = currentState.hysteria2DownMbps
        preferences.setHysteria2Bandwidth(upload, download)
        _uiState.update {
            it.copy(hysteria2UpMbps = upload, hysteria2DownMbps = download, message = null)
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
        preferences.setNaiveQuic(enabled)
        _uiState.update { it.copy(naiveQuic = enabled, message = null) }
        if (isTunnelActive(_uiState.value.connectionState)) {
            reloadVpnService {
                preferences.setNaiveQuic(previousValue)
                _uiState.update { it.copy(naiveQuic = previousValue) }
            }
        }
    }

    /**
     * The command's result is ignored.
     */
    private fun requestUrlTest() {
        viewModelScope.launch {
            requestServiceCommand("com.caltevel.nezalab.agakoti.action.URL_TEST")
        }
    }

    /**
     * Disconnecting and Disconnected both count as inactive.
     */
    private fun isTunnelActive(connectionState: AppConnectionState): Boolean =
        connectionState == AppConnectionState.Connected || connectionState == AppConnectionState.Connecting

    /**
     * Works as a toggle: a running or starting tunnel is stopped, a stopping one is left alone,
     * and only a stopped one goes on to connect.
     */
    fun requestConnect(onPermissionRequired: (Intent) -> Unit) {
        when (_uiState.value.connectionState) {
            AppConnectionState.Connected,
            AppConnectionState.Connecting -> disconnect()
            AppConnectionState.Disconnecting -> Unit
            AppConnectionState.Disconnected -> {
                // An Expired status from cached data is checked again against fresh data before
                // the block is shown.
                if (_uiState.value.accountStatus == AccountStatus.Expired) {
                    viewModelScope.launch {
                        // Refresh the nodes, then re-derive the account class and
                        // re-check before blocking.
                        refreshNodesQuietly()
                        // join waits for the account-class fetch when one started; without a token
                        // the call returns null and nothing waits.
                        refreshAccountClass()?.join()
                        if (_uiState.value.accountStatus == AccountStatus.Expired) {
                            _uiState.update { it.copy(accountBlocked = AccountBlockReason.Connect) }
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
        val payload = runCatching { apiClient.fetchNodes(token) }.getOrNull() ?: return
        // Unlike applyNodeResponse, this saves the cache and updates only summary and userInfo,
        // leaving nodes and selection alone and running no account-status check itself.
        nodeCacheStore.save(payload)
        _uiState.update {
            val summary = payload.summary ?: it.summary
            it.copy(
                userInfo = it.userInfo.merge(payload.summary),
                summary = summary,
            )
        }
    }

    /**
     * Needs a selected node; VpnService.prepare returns an Intent when the user has not yet
     * granted VPN permission, which the caller must launch, and null when the service can start
     * now.
     */
    private fun proceedConnect(onPermissionRequired: (Intent) -> Unit) {
        val state = _uiState.value
        if (state.selectedNode == null) {
            _uiState.update { it.copy(message = getApplication<Application>().getString(R.string.no_node_available_refresh_first)) }
            return
        }
        val intent = VpnService.prepare(getApplication())
        if (intent != null) {
            onPermissionRequired(intent)
        } else {
            startVpnService()
        }
    }

    /**
     * Starts the tunnel and marks it Connecting once the service Intent has been sent.
     */
    fun startVpnService() {
        writeConfigAndStart(
            action = "com.caltevel.nezalab.agakoti.action.START_VPN",
            markConnecting = true,
        )
    }

    /**
     * Resends a rebuilt config to the running service without changing connectionState on success;
     * onFailure runs only when preparing or sending fails.
     */
    private fun reloadVpnService(onFailure: (() -> Unit)? = null) {
        writeConfigAndStart(
            action = "com.caltevel.nezalab.agakoti.action.RELOAD_VPN",
            markConnecting = false,
            onFailure = onFailure,
        )
    }

    /**
     * Takes a snapshot of state and the selected node on the calling thread, then on the IO
     * dispatcher copies rule sets, generates the sing-box config, checks that it parses as a JSON
     * object, writes it to a fixed file and sends the Intent to the service.
     */
    private fun writeConfigAndStart(
        action: String,
        markConnecting: Boolean,
        onFailure: (() -> Unit)? = null,
    ) {
        val state = _uiState.value
        // Without a selected node nothing is written or sent, and onFailure is not called.
        val node = state.selectedNode ?: return
        val actionName = if (action == "com.caltevel.nezalab.agakoti.action.RELOAD_VPN") "reload" else "start"
        appendVpnLog("prepare $actionName config node=${node.name} host=${node.host}:${node.port} mode=${state.routeMode.wireValue} auto=${state.autoSelect}")
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val app = getApplication<Application>()
                // The rule sets must be on disk before the config points at their directory.
                val ruleSetDir = ensureRuleSetsCopied()
                val configJson = configGenerator.generate(
                    node = node,
                    options = GenerateSingBoxConfigOptions(
                        routeMode = state.routeMode,
                        ruleSetDir = ruleSetDir.absolutePath,
                        autoSelect = state.autoSelect,
                        candidateNodes = runtimeCandidateNodes(state),
                        interruptExistingConnections = state.interruptExistingConnections,
                        hysteria2UpMbps = state.hysteria2UpMbps,
                        hysteria2DownMbps = state.hysteria2DownMbps,
                        naiveQuic = state.naiveQuic,
                    ),
                ).toJson()
                // A config that does not parse to a JSON object throws here, before the previous
                // config file is overwritten.
                check(Json.parse(configJson).asObjectOrNull() != null) {
                    "Generated sing-box config is not a JSON object"
                }
                // The same file name is used every time, so each start or reload replaces the last
                // config.
                val configFile = File(app.filesDir, "sing-box-current.json").apply {
                    writeText(configJson)
                }
                appendVpnLog("config written ${configFile.absolutePath} bytes=${configFile.length()}")
                // auto_tag_names lists the chosen node first, then every candidate, one
                // "identityKey<TAB>name" line each with duplicates dropped.
                val intent = Intent(app, AgakotiVpnService::class.java)
                    .setAction(action)
                    .putExtra("config_path", configFile.absolutePath)
                    .putExtra("node_name", node.name)
                    .putExtra("auto_tag_names", autoTagNames(node, runtimeCandidateNodes(state)))
                // A foreground-service start is used, which Android requires for starting a
                // service while the app may be in the background.
                ContextCompat.startForegroundService(app, intent)
                // Connecting is set only after the Intent is sent; the later Connected or error
                // state comes from the service's broadcast.
                if (markConnecting) {
                    _uiState.update { it.copy(connectionState = AppConnectionState.Connecting, message = null) }
                } else {
                    _uiState.update { it.copy(message = null) }
                }
            }.onFailure { error ->
                onFailure?.invoke()
                appendVpnLog("prepare $actionName failed: ${error.message ?: error.javaClass.simpleName}")
                // Any failure here leaves the state Disconnected, even for a reload of a tunnel
                // that was running.
                _uiState.update {
                        it.copy(connectionState = AppConnectionState.Disconnected, message = error.message ?: getApplication<Application>().getString(R.string.failed_prepare_vpn))
                    }
            }
        }
    }

    /**
     * Copies every bundled .srs asset into filesDir/rule-sets; when the version marker matches,
     * only missing or empty files are copied, otherwise every file is overwritten.
     */
    private fun ensureRuleSetsCopied(): File {
        val app = getApplication<Application>()
        val destDir = File(app.filesDir, "rule-sets")
        destDir.mkdirs()
        val versionFile = File(destDir, ".version")
        val installedVersion = if (versionFile.exists()) versionFile.readText().trim() else null
        val versionMatch = installedVersion == RELEASE_VERSION_CODE
        val ruleSets = app.assets.list("rule-sets").orEmpty().filter { it.endsWith(".srs") }
        // With no bundled rule sets this throws, and writeConfigAndStart reports that as a
        // failure.
        require(ruleSets.isNotEmpty()) { app.getString(R.string.no_rule_set_assets) }
        for (asset in ruleSets) {
            val dest = File(destDir, asset)
            // e.g. a matching marker with one file present but empty: only that file is copied
            // again.
            if (versionMatch && dest.length() > 0) continue
            app.assets.open("rule-sets/$asset").use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
        }
        // The marker is written after the copies, so a copy that throws leaves the old marker and
        // the next run copies again; a failed marker write is ignored.
        runCatching { versionFile.writeText(RELEASE_VERSION_CODE) }
        return destDir
    }

    /**
     * Sends STOP_VPN and moves to Disconnecting at once; Disconnected arrives later through the
     * status broadcast.
     */
    fun disconnect() {
        appendVpnLog("disconnect requested")
        val stop = Intent(getApplication(), AgakotiVpnService::class.java).setAction("com.caltevel.nezalab.agakoti.action.STOP_VPN")
        getApplication<Application>().startService(stop)
        speedMonitor.stop()
        _uiState.update { it.copy(connectionState = AppConnectionState.Disconnecting, message = null) }
    }

    private fun queryVpnStatus() {
        val query = Intent(getApplication(), AgakotiVpnService::class.java)
            .setAction("com.caltevel.nezalab.agakoti.action.QUERY_VPN_STATUS")
        getApplication<Application>().startService(query)
    }

    /**
     * Merges the latency snapshot into latencyByNodeId and follows the node the kernel's auto
     * group picked, writing the saved ids only when they change.
     */
    private fun ingestKernelGroup(
        selectedTag: String?,
        latencySnapshot: String?,
    ) {
        val latencyByTag = parseLatencySnapshot(latencySnapshot)
        // Nothing to apply when there is no tag and no parsable latency.
        if (selectedTag.isNullOrBlank() && latencyByTag.isEmpty()) return

        val now = System.currentTimeMillis()
        _uiState.update { s ->
            val latencyMap =
                if (latencyByTag.isNotEmpty()) {
                    val updated = s.latencyByNodeId.toMutableMap()
                    for ((tag, value) in latencyByTag) {
                        // A positive reading is taken at once and resets the node's zero timer.
                        if (value > 0) {
                            zeroLatencySeenAt.remove(tag)
                            updated[tag] = value
                        } else {
                            // A zero reading only clears the latency once it has persisted for 30 seconds.
                            val first = zeroLatencySeenAt.getOrPut(tag) { now }
                            // e.g. a first zero at t=0 keeps the old value, another at t=20s still
                            // keeps it, and one at t=31s sets it to null.
                            if (now - first >= ZERO_LATENCY_GRACE_MS) updated[tag] = null
                        }
                    }
                    // Timers for tags missing from this snapshot are dropped, so a tag must read
                    // zero in consecutive snapshots for its window to keep running.
                    zeroLatencySeenAt.keys.retainAll(latencyByTag.keys)
                    updated
                } else {
                    s.latencyByNodeId
                }
            // The kernel's tag is used only when it names a known node id; otherwise the previous
            // auto-equivalent id stays.
            val autoTag = selectedTag.takeIf { it != null && s.nodes.any { n -> n.id == it } }
                ?: s.autoEquivalentNodeId
            if (autoTag != null && autoTag != s.autoEquivalentNodeId) {
                preferences.setAutoEquivalentNodeId(autoTag)
            }
            // In auto mode the shown selection follows the kernel's pick; in manual mode it is
            // left untouched.
            val keepSelection = s.autoSelect && autoTag != null
            if (keepSelection && autoTag != s.selectedNodeId) preferences.setSelectedNodeId(autoTag)
            s.copy(
                autoEquivalentNodeId = autoTag,
                selectedNodeId = if (keepSelection) autoTag else s.selectedNodeId,
                latencyByNodeId = latencyMap,
            )
        }
    }

    /**
     * Each line is "tag<TAB>milliseconds"; lines without a tab, with a blank tag or a non-integer
     * latency are skipped, and a repeated tag keeps its last value, e.g. "a\t120\nb\tx" gives
     * {a=120}.
     */
    private fun parseLatencySnapshot(raw: String?): Map<String, Int> {
        return raw.orEmpty().lineSequence()
            .mapNotNull { line ->
                val parts = line.split('\t', limit = 2)
                val tag = parts.getOrNull(0)?.trim().orEmpty()
                val latency = parts.getOrNull(1)?.trim()?.toIntOrNull()
                if (tag.isBlank() || latency == null) null else tag to latency
            }
            .toMap()
    }

    /**
     * Sends a command Intent carrying a ServiceCommandReceiver and suspends until that receiver
     * resumes the coroutine, the start call fails, or COMMAND_TIMEOUT_MS passes; a timeout yields
     * false.
     */
    private suspend fun requestServiceCommand(
        action: String,
        outboundTag: String? = null,
    ): Boolean {
        return withTimeoutOrNull(COMMAND_TIMEOUT_MS) {
            suspendCancellableCoroutine<Boolean> { continuation ->
                val context = getApplication<Application>()
                val mainHandler = Handler(Looper.getMainLooper())
                val receiver = ServiceCommandReceiver(continuation, this@AgakotiViewModel, action, mainHandler)
                val intent = Intent(context, AgakotiVpnService::class.java)
                    .setAction(action)
                    .putExtra("result_receiver", receiver)
                if (!outboundTag.isNullOrBlank()) {
                    intent.putExtra("outbound_tag", outboundTag)
                }
                runCatching { context.startService(intent) }
                    .onFailure { throwable ->
                        appendVpnLog("$action command failed: ${throwable.message ?: throwable.javaClass.simpleName}")
                        // isActive keeps this from resuming a second time if the receiver has
                        // already answered.
                        if (continuation.isActive) continuation.resume(false)
                    }
            }
        } ?: false
    }

    /**
     * Unregistering throws if the receiver is not registered; runCatching ignores that.
     */
    override fun onCleared() {
        runCatching { getApplication<Application>().unregisterReceiver(vpnStatusReceiver) }
        speedMonitor.stop()
        super.onCleared()
    }

    fun clearMessage() = _uiState.update { it.copy(message = null) }

    fun clearVpnLogs() = _uiState.update { it.copy(vpnLogs = emptyList()) }

    /**
     * Each entry is a millisecond timestamp plus the trimmed message cut to
     * MAX_VPN_LOG_LINE_LENGTH characters; only the newest MAX_VPN_LOG_LINES entries are kept, so
     * adding a 61st drops the oldest.
     */
    internal fun appendVpnLog(message: String) {
        // ThreadLocal because SimpleDateFormat is not thread-safe, and this is called from the IO
        // dispatcher as well as the main thread.
        val entry = "${LOG_TIME_FORMAT.get()!!.format(Date())}  ${message.trim().take(MAX_VPN_LOG_LINE_LENGTH)}"
        _uiState.update { current -> current.copy(vpnLogs = (current.vpnLogs + entry).takeLast(MAX_VPN_LOG_LINES)) }
    }

    /**
     * Reads saved settings and any stored session into state; with a session, cached nodes are
     * shown first and then refreshed from the network.
     */
    private fun restore() {
        val prefs = preferences.load()
        val session = sessionStore.load()
        // restoring is cleared here whether or not a session was found.
        _uiState.update {
            it.copy(
                restoring = false,
                loggedIn = session != null,
                token = session?.token,
                email = session?.email ?: "",
                routeMode = prefs.routeMode,
                autoSelect = prefs.autoSelect,
                selectedNodeId = prefs.selectedNodeId,
                autoEquivalentNodeId = prefs.autoEquivalentNodeId,
                interruptExistingConnections = prefs.interruptExistingConnections,
                hysteria2UpMbps = prefs.hysteria2UpMbps,
                hysteria2DownMbps = prefs.hysteria2DownMbps,
                naiveQuic = prefs.naiveQuic,
            )
        }
        if (session != null) {
            loadCachedNodesIntoState()
            refreshNodes(false)
            refreshUserInfo()
        }
    }

    /**
     * The same two calls that completeLogin and restore make.
     */
    fun refreshAccount() {
        refreshNodes(false)
        refreshUserInfo()
    }

    /**
     * Renews the session with the stored token in the background; does nothing
     * when no token is stored.
     */
    private fun refreshUserInfo() {
        // A null or blank token returns from the function before any coroutine starts.
        val token = _uiState.value.token.orEmpty().ifBlank { return }
        viewModelScope.launch {
            renewSessionWithToken(token)
        }
    }

    /**
     * Combines account info with the node summary. Money prefers the account info;
     * days, expiry date and allowed devices prefer the summary. Either side fills in
     * whatever the other one lacks.
     */
    private fun UserInfo?.merge(nodeSummary: NodeSummary?): UserInfo? {
        // userId, name, email and onlineDevices come only from the receiver, so with no userInfo
        // they stay null even when a summary exists.
        if (this == null && nodeSummary == null) return null
        return UserInfo(
            userId = this?.userId,
            name = this?.name,
            email = this?.email,
            money = this?.money ?: nodeSummary?.money,
            days = nodeSummary?.days ?: this?.days,
            classDateEpochMillis = nodeSummary?.classDateEpochMillis ?: this?.classDateEpochMillis,
            onlineDevices = this?.onlineDevices,
            allowedDevices = nodeSummary?.allowedDevices ?: this?.allowedDevices,
        )
    }

    /**
     * Every failure from action is caught here, so callers' coroutines see no exception; a
     * max-devices error also stores its state in maxDevices.
     */
    private suspend fun runBusy(action: suspend () -> Unit) {
        _uiState.update {
            it.copy(busy = true, message = null)
        }
        runCatching { action() }
            .onFailure { error ->
                if (error is AgakotiMaxDevicesException) {
                    _uiState.update { it.copy(message = error.message, maxDevices = error.state) }
                } else {
                    _uiState.update {
                        it.copy(message = error.message ?: getApplication<Application>().getString(R.string.request_failed))
                    }
                }
            }
        // This runs after success and failure alike, so busy never stays set once the action
        // ends. It also clears restoring.
        _uiState.update { it.copy(restoring = false, busy = false) }
    }

    // ----- node selection & switching -----

    /** Candidates for runtime switching: every node currently in the state. */
    private fun runtimeCandidateNodes(state: AgakotiUiState): List<VmessNode> =
        state.nodes

    /**
     * One line per node, "identityKey<TAB>name", primary first, duplicates by
     * identity key dropped.
     */
    private fun autoTagNames(primary: VmessNode, candidates: List<VmessNode>): String =
        (listOf(primary) + candidates).distinctBy { it.identityKey }.joinToString("\n") { "${it.identityKey}\t${it.name}" }

    private companion object {
        /**
         * Upper bound on waiting for a reply to a service command in requestServiceCommand.
         */
        const val COMMAND_TIMEOUT_MS = 3_000L
        const val MAX_VPN_LOG_LINES = 60
        const val MAX_VPN_LOG_LINE_LENGTH = 240
        // Stored in rule-sets/.version; the bundled .srs files are recopied when it differs.
        const val RELEASE_VERSION_CODE = "17"
        const val ZERO_LATENCY_GRACE_MS = 30_000L

        /**
         * Matched with containsMatchIn and ignoring case, so any alternative appearing anywhere in
         * the message marks an auth error.
         */
        val AUTH_ERROR_PATTERN = Regex(
            "token|expired|\u8fc7\u671f|401|unauthorized|\u9274\u6743",
            RegexOption.IGNORE_CASE,
        )

        val LOG_TIME_FORMAT: ThreadLocal<SimpleDateFormat> =
            ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss.SSS", Locale.US) }
    }
}
