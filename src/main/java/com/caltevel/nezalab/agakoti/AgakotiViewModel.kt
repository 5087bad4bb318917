package com.caltevel.nezalab.agakoti

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltevel.nezalab.agakoti.data.api.AgakotiApiClient
import com.caltevel.nezalab.agakoti.data.api.AuthDevicePayloadFactory
import com.caltevel.nezalab.agakoti.data.api.PayApiClient
import com.caltevel.nezalab.agakoti.data.local.NodeCacheStore
import com.caltevel.nezalab.agakoti.data.local.SecureSessionStore
import com.caltevel.nezalab.agakoti.data.local.UserPreferences
import com.caltevel.nezalab.agakoti.domain.singbox.SingBoxConfigGenerator
import com.caltevel.nezalab.agakoti.service.AppUpdater
import com.caltevel.nezalab.agakoti.service.NetworkSpeedMonitor
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AgakotiViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private var accountClassJob: Job? = null
    private var updateChecked: Boolean = false
    private val sessionStore = SecureSessionStore(application)
    private val preferences = UserPreferences(application)
    private val nodeCacheStore = NodeCacheStore(application)
    private val appUpdater = AppUpdater(application)
    private val apiClient = AgakotiApiClient(
        fallbackBaseUrlProvider = { appUpdater.fallbackBaseUrl() },
    )
    private val devicePayloadFactory = AuthDevicePayloadFactory(application)
    private val configGenerator = SingBoxConfigGenerator()
    private val speedMonitor = NetworkSpeedMonitor()
    private val payApi = PayApiClient()

    // Time at which each node was first seen with a zero latency. Cleared whenever the VPN goes down.
    private val zeroLatencySeenAt = mutableMapOf<String, Long>()

    // Receives status updates broadcast by the VPN service.
    private val vpnStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // This re-checks the action because onReceive is declared with a nullable intent.
            // Anything else is ignored before logs or state are touched.
            if (intent?.action != "com.caltevel.nezalab.agakoti.action.VPN_STATUS") return
            intent.getStringExtra("log")?.takeIf { it.isNotBlank() }?.let { appendVpnLog(it) }
            // Group and latency data are taken in on every broadcast, whatever its status,
            // including ones with no status extra.
            ingestKernelGroup(
                selectedTag = intent.getStringExtra("selected_tag"),
                latencySnapshot = intent.getStringExtra("latency_snapshot"),
            )
            when (intent.getStringExtra("status")) {
                "connected" -> {
                    speedMonitor.start()
                    val name = intent.getStringExtra("active_node_name")
                    _uiState.update {
                        it.copy(
                            connectionState = AppConnectionState.Connected,
                            errorMessage = null,
                            activeNodeName = name?.takeIf(String::isNotBlank) ?: it.activeNodeName,
                        )
                    }
                }
                "disconnected" -> {
                    speedMonitor.stop()
                    // Zero-latency timestamps are reset so the grace window starts fresh on the
                    // next connection.
                    zeroLatencySeenAt.clear()
                    _uiState.update {
                        it.copy(
                            connectionState = AppConnectionState.Disconnected,
                            liveLatencyMsByNode = emptyMap(),
                            activeNodeName = null,
                        )
                    }
                }
                "error" -> {
                    speedMonitor.stop()
                    zeroLatencySeenAt.clear()
                    _uiState.update {
                        it.copy(
                            connectionState = AppConnectionState.Disconnected,
                            errorMessage = intent.getStringExtra("error")?.takeIf(String::isNotBlank)
                                ?: getApplication<Application>().getString(R.string.vpn_failed_to_start),
                            liveLatencyMsByNode = emptyMap(),
                            activeNodeName = null,
                        )
                    }
                }
            }
        }
    }

    /**
     * This must stay declared above the init block. Property initializers and init run in source
     * order, so the receiver registered in init may touch _uiState as soon as it is assigned.
     */
    private val _uiState = MutableStateFlow(AgakotiUiState())
    val uiState: StateFlow<AgakotiUiState> = _uiState.asStateFlow()

    init {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, so status extras come
        // only from the app's own VPN service.
        ContextCompat.registerReceiver(
            /* context = */ application,
            /* receiver = */ vpnStatusReceiver,
            /* filter = */ IntentFilter("com.caltevel.nezalab.agakoti.action.VPN_STATUS"),
            /* flags = */ ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Saved state is restored before asking the service for its status, so a broadcast
        // answering that query lands on restored state.
        restore()
        observeSpeed()
        queryVpnStatus()
    }

    private fun observeSpeed() {
        viewModelScope.launch {
            speedMonitor.speed.collect { speed ->
                _uiState.update {
                    it.copy(
                        uploadBytesPerSecond = speed.txPerSecond,
                        downloadBytesPerSecond = speed.rxPerSecond,
                    )
                }
            }
        }
    }

    fun updateEmail(value: String) {
        _uiState.update { it.copy(email = value, errorMessage = null) }
    }

    fun updatePassword(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    fun login() {
        val state = _uiState.value
        val email = state.email.trim()
        val password = state.password
        if (email.isBlank() || password.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = getApplication<Application>().getString(R.string.enter_email_and_password),
                )
            }
            // Validation fails before any coroutine starts, so no busy state or network call
            // happens.
            return
        }
        viewModelScope.launch {
            runBusy {
                val session = apiClient.login(email, password)
                applyResolvedSession(session)
                _uiState.update {
                    it.copy(
                        isLoggedIn = true,
                        accountEmail = session.accountEmail.ifBlank { email },
                        subscriptions = session.subscriptions,
                        selectedUrl = preferences.selectedSubscriptionUrl(session.subscriptions),
                        nodesByUrl = nodeCacheStore.readAll(),
                        password = "",
                        statusMessage = getApplication<Application>().getString(R.string.signed_in),
                        baselineBalanceBytes = session.balanceBytes,
                    )
                }
                refreshAccountClass(session.clientToken)
                // Enrollment runs only when no session is stored yet.
                if (sessionStore.read() == null) {
                    applyApecatValidation(autoEnrollIfNeeded(sessionStore.read()))
                }
                // Any running VPN is stopped before subscriptions refresh, so it does not keep
                // running on the previous account's configuration.
                stopVpn()
                autoRefreshEnabledSubscriptions()
                queryVpnStatus()
                // force = true runs the update check after each login, whatever updateChecked
                // says.
                runUpdateCheck(force = true)
            }
        }
    }

    /**
     * Requests a login verification code for [email].
     */
    fun sendLoginCode(email: String, onSuccess: () -> Unit) {
        val target = email.trim()
        if (target.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = getApplication<Application>().getString(R.string.required_email_or_phone))
            }
            return
        }
        // onSuccess is called inside runBusy only after sendLoginCode returns without throwing.
        viewModelScope.launch {
            runBusy {
                apiClient.sendLoginCode(target)
                onSuccess()
            }
        }
    }

    private companion object {
        const val COMMAND_TIMEOUT_MS = 3_000L
        const val MAX_VPN_LOG_LINES = 60
        const val MAX_VPN_LOG_LINE_LENGTH = 240
        /**
         * A node seen at zero latency is tolerated for 30,000 ms, that is 30 s, measured from the
         * first sighting in zeroLatencySeenAt.
         */
        const val ZERO_LATENCY_GRACE_MS = 30_000L

        /**
         * This matching ignores case, so "Unauthorized" and "TOKEN" both count.
         */
        val AUTH_ERROR_PATTERN = Regex(
            "token|expired|\u8fc7\u671f|401|unauthorized|\u9274\u6743",
            RegexOption.IGNORE_CASE,
        )

        /**
         * SimpleDateFormat is not thread-safe. Each thread gets its own instance, so formatting
         * from the receiver and coroutines does not share state.
         */
        val LOG_TIME_FORMAT: ThreadLocal<SimpleDateFormat> =
            ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss.SSS", Locale.US) }
    }
}
