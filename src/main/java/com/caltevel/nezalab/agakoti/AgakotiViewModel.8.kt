package com.caltevel.nezalab.agakoti

import agakoti.platform.AgakotiVpnService
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.lifecycle.AndroidViewModel
import com.caltevel.nezalab.agakoti.data.local.UserPreferences
import com.caltevel.nezalab.agakoti.service.NetworkSpeedMonitor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AgakotiViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = UserPreferences(application)
    private val speedMonitor = NetworkSpeedMonitor(application)
    private val _uiState = MutableStateFlow(AgakotiUiState())
    private val vpnStatusReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                ingestKernelGroup(
                    intent.getStringExtra("selected_tag"),
                    intent.getStringExtra("latency_snapshot"),
                )
            }
        }

    private val zeroLatencySeenAt: MutableMap<String, Long> = mutableMapOf()

    private fun ensureRuleSetsCopied(): java.io.File {
        val app = getApplication<Application>()
        val destDir = java.io.File(app.filesDir, "rule-sets")
        destDir.mkdirs()
        val versionFile = java.io.File(destDir, ".version")
        val installedVersion = if (versionFile.exists()) versionFile.readText().trim() else null
        val versionMatch = installedVersion == RELEASE_VERSION_CODE
        val ruleSets = app.assets.list("rule-sets").orEmpty().filter { it.endsWith(".srs") }
        // Fails with an IllegalArgumentException when no .srs assets are bundled.
        require(ruleSets.isNotEmpty()) { app.getString(R.string.no_rule_set_assets) }
        for (asset in ruleSets) {
            val dest = java.io.File(destDir, asset)
            // A file is reused only when the stored version matches and the copy is non-empty; a
            // zero-length file from an interrupted copy is always rewritten.
            if (versionMatch && dest.length() > 0) continue
            app.assets.open("rule-sets/$asset").use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
        }
        // The version is written after every asset has been copied, so a copy that throws midway
        // leaves the old version and forces a full recopy next time.
        runCatching { versionFile.writeText(RELEASE_VERSION_CODE) }
        return destDir
    }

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

    private fun ingestKernelGroup(
        selectedTag: String?,
        latencySnapshot: String?,
    ) {
        val latencyByTag = parseLatencySnapshot(latencySnapshot)
        // Returns early when neither a tag nor any parsable latency line arrived, leaving state
        // untouched.
        if (selectedTag.isNullOrBlank() && latencyByTag.isEmpty()) return

        val now = System.currentTimeMillis()
        _uiState.update { s ->
            val latencyMap =
                if (latencyByTag.isNotEmpty()) {
                    val updated = s.latencyByNodeId.toMutableMap()
                    for ((tag, value) in latencyByTag) {
                        if (value > 0) {
                            zeroLatencySeenAt.remove(tag)
                            updated[tag] = value
                        } else {
                            // A zero reading only clears the latency once it has persisted for 30 seconds.
                            val first = zeroLatencySeenAt.getOrPut(tag) { now }
                            // A zero only becomes null after 30 s of continuous zeros, e.g. zeros
                            // first seen at t=100000 clear the entry at t>=130000; any positive
                            // reading in between resets the timer.
                            if (now - first >= 30_000L) updated[tag] = null
                        }
                    }
                    // Tags absent from this snapshot lose their pending zero timestamp, so a later
                    // zero restarts the 30 s window instead of clearing at once.
                    zeroLatencySeenAt.keys.retainAll(latencyByTag.keys)
                    updated
                } else {
                    s.latencyByNodeId
                }
            // A selected tag is accepted only if it names a known node; otherwise the previous
            // auto-equivalent node is kept.
            val autoTag = selectedTag.takeIf { it != null && s.nodes.any { n -> n.id == it } }
                ?: s.autoEquivalentNodeId
            if (autoTag != null && autoTag != s.autoEquivalentNodeId) {
                preferences.setAutoEquivalentNodeId(autoTag)
            }
            // With auto-select on, the user's selection follows the kernel's choice and is
            // persisted only when it actually changes.
            val keepSelection = s.autoSelect && autoTag != null
            if (keepSelection && autoTag != s.selectedNodeId) preferences.setSelectedNodeId(autoTag)
            s.copy(
                autoEquivalentNodeId = autoTag,
                selectedNodeId = if (keepSelection) autoTag else s.selectedNodeId,
                latencyByNodeId = latencyMap,
            )
        }
    }

    private fun parseLatencySnapshot(raw: String?): Map<String, Int> {
        return raw.orEmpty().lineSequence()
            .mapNotNull { line ->
                val parts = line.split('\t', limit = 2)
                val tag = parts.getOrNull(0)?.trim().orEmpty()
                val latency = parts.getOrNull(1)?.trim()?.toIntOrNull()
                // Lines with a blank tag or a non-integer latency are skipped; for duplicate tags
                // the last line wins in toMap.
                if (tag.isBlank() || latency == null) null else tag to latency
            }
            .toMap()
    }

    private suspend fun requestServiceCommand(
        action: String,
        outboundTag: String? = null,
    ): Boolean {
        // A service that never answers within 3 s yields false, as does cancellation through the
        // timeout.
        return withTimeoutOrNull(SERVICE_COMMAND_TIMEOUT_MS) {
            suspendCancellableCoroutine<Boolean> { continuation ->
                val context = getApplication<Application>()
                val mainHandler = Handler(Looper.getMainLooper())
                val receiver =
                    object : ResultReceiver(mainHandler) {
                        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                            // Guards against resuming twice, e.g. after the timeout has already
                            // cancelled the continuation.
                            if (!continuation.isActive) return
                            val status = if (resultCode == Activity.RESULT_OK) {
                                resultData?.getString(AgakotiVpnService.EXTRA_STATUS)
                            } else {
                                null
                            }
                            // Any result other than RESULT_OK carrying STATUS_OK counts as failure
                            // and is logged with the service's error message, if any.
                            if (status != AgakotiVpnService.STATUS_OK) {
                                appendVpnLog(
                                    "$action command failed: " +
                                        "${resultData?.getString(AgakotiVpnService.EXTRA_ERROR_MESSAGE).orEmpty()}",
                                )
                            }
                            continuation.resume(status == AgakotiVpnService.STATUS_OK)
                        }
                    }
                val intent = Intent(context, AgakotiVpnService::class.java)
                    .setAction(action)
                    .putExtra("result_receiver", receiver)
                if (!outboundTag.isNullOrBlank()) {
                    intent.putExtra("outbound_tag", outboundTag)
                }
                runCatching { context.startService(intent) }
                    .onFailure { throwable ->
                        appendVpnLog("$action command failed: ${throwable.message ?: throwable.javaClass.simpleName}")
                        // startService can throw, e.g. when background starts are refused; the
                        // command then reports false immediately instead of waiting for the
                        // timeout.
                        if (continuation.isActive) continuation.resume(false)
                    }
            }
        } ?: false
    }

    override fun onCleared() {
        // Wrapped because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        runCatching { getApplication<Application>().unregisterReceiver(vpnStatusReceiver) }
        speedMonitor.stop()
        super.onCleared()
    }

    fun clearMessage() = _uiState.update { it.copy(message = null) }

    fun clearVpnLogs() = _uiState.update { it.copy(vpnLogs = emptyList()) }

    private fun appendVpnLog(message: String) {
        // Each entry is capped at 240 characters and the list at the last 60 lines.
        val entry = "${LOG_TIME_FORMAT.get()!!.format(Date())}  ${message.trim().take(240)}"
        _uiState.update { current -> current.copy(vpnLogs = (current.vpnLogs + entry).takeLast(MAX_VPN_LOG_LINES)) }
    }

    private companion object {
        const val SERVICE_COMMAND_TIMEOUT_MS = 3_000L
        const val MAX_VPN_LOG_LINES = 60
        // Stored in rule-sets/.version; the bundled .srs files are recopied when it differs.
        const val RELEASE_VERSION_CODE = "17"

        /**
         * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
         */
        val LOG_TIME_FORMAT: ThreadLocal<SimpleDateFormat> =
            ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    }
}
