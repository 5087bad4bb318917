package com.caltevel.nezalab.agakoti

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltevel.nezalab.agakoti.data.api.AgakotiMaxDevicesException
import com.caltevel.nezalab.agakoti.data.local.SecureSessionStore
import com.caltevel.nezalab.agakoti.data.local.UserPreferences
import com.caltevel.nezalab.agakoti.domain.model.NodeSummary
import com.caltevel.nezalab.agakoti.domain.model.UserInfo
import com.caltevel.nezalab.agakoti.domain.model.VmessNode
import java.text.SimpleDateFormat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AgakotiViewModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        /**
         * SimpleDateFormat keeps mutable parse state and is not thread-safe, so each thread gets
         * its own instance instead of sharing one.
         */
        val LOG_TIME_FORMAT: ThreadLocal<SimpleDateFormat> = object : ThreadLocal<SimpleDateFormat>(){
            override fun initialValue(): SimpleDateFormat { return SimpleDateFormat("HH:mm:ss") }
        }

        // Keywords that signal the upstream session/token died.
        val AUTH_ERROR_PATTERN = Regex(
            "auth|sign-?in|登录|令牌|token|unauthorized|forbidden|401|403|流量包已用|套餐到期|过期|expired",
            RegexOption.IGNORE_CASE,
        )
    }
    private val sessionStore = SecureSessionStore(application)
    private val preferences = UserPreferences(application)
    internal val _uiState = MutableStateFlow(AgakotiUiState())

    private fun restore() {
        val prefs = preferences.load()
        val session = sessionStore.load()
        // isRestoring is cleared here whether or not a session was found.
        _uiState.update {
            it.copy(
                isRestoring = false,
                isLoggedIn = session != null,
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
        // Cached nodes go into the state first so a list shows before the network refresh
        // finishes. None of this runs without a stored session.
        if (session != null) {
            loadCachedNodesIntoState()
            refreshNodes(false)
            refreshUserInfo()
        }
    }

    fun refreshAccount() {
        refreshNodes(false)
        refreshUserInfo()
    }

    /**
     * Renews the session with the stored token in the background; does nothing
     * when no token is stored.
     */
    private fun refreshUserInfo() {
        // The return inside ifBlank exits refreshUserInfo itself, so nothing is launched for a
        // null or blank token.
        val token = _uiState.value.token.orEmpty().ifBlank { return }
        viewModelScope.launch {
            if (!renewSessionWithToken(token)) return@launch
        }
    }

    /**
     * Combines account info with the node summary. Money prefers the account info;
     * days, expiry date and allowed devices prefer the summary. Either side fills in
     * whatever the other one lacks.
     */
    private fun UserInfo?.merge(nodeSummary: NodeSummary?): UserInfo? {
        // Returns null only when both sides are missing. One present side is enough to build a
        // UserInfo.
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

    private suspend fun runBusy(action: suspend () -> Unit) {
        _uiState.update {
            // Any earlier error is cleared when a new action starts.
            it.copy(isBusy = true, error = null)
        }
        runCatching { action() }
            .onFailure { error ->
                if (error is AgakotiMaxDevicesException) {
                    // The exception's state is kept next to the message so the max-devices case
                    // can be shown apart from a plain error.
                    _uiState.update { it.copy(error = error.message, maxDevicesError = error.state) }
                } else {
                    _uiState.update {
                        // Falls back to a generic string when the throwable has no message, so the
                        // error field is never null after a failure.
                        it.copy(error = error.message ?: getApplication<Application>().getString(R.string.request_failed))
                    }
                }
            }
        // This runs after success and failure alike, so isBusy never stays set once the action
        // ends. It also clears isRestoring.
        _uiState.update { it.copy(isRestoring = false, isBusy = false) }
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
}
