package com.caltevel.nezalab.agakoti

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.asIntOrNull
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import com.caltevel.nezalab.agakoti.data.local.SupportContactRecord
import com.caltevel.nezalab.agakoti.data.local.SupportContactStore
import com.caltevel.nezalab.agakoti.data.support.PickedFile
import com.caltevel.nezalab.agakoti.data.support.SupportAttachmentCache
import com.caltevel.nezalab.agakoti.data.support.SupportAttachmentRejectedException
import com.caltevel.nezalab.agakoti.data.support.SupportMediaFiles
import com.caltevel.nezalab.agakoti.data.support.SupportService
import com.caltevel.nezalab.agakoti.data.support.SupportVideoCompressor
import com.caltevel.nezalab.agakoti.data.support.SupportVideoTooLongException
import com.caltevel.nezalab.agakoti.data.support.SupportVoicePlayer
import com.caltevel.nezalab.agakoti.data.support.SupportVoiceRecorder
import com.caltevel.nezalab.agakoti.domain.support.SupportAttachment
import com.caltevel.nezalab.agakoti.domain.support.SupportAttachmentRules
import com.caltevel.nezalab.agakoti.domain.support.SupportContactProfile
import com.caltevel.nezalab.agakoti.domain.support.SupportDeliveryStatus
import com.caltevel.nezalab.agakoti.domain.support.SupportMessage
import com.caltevel.nezalab.agakoti.domain.support.SupportOutgoingFile
import com.caltevel.nezalab.agakoti.domain.support.SupportReceipts
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class SupportViewModel(application: Application) : AndroidViewModel(application) {
    private val service = SupportService()
    private val contactStore = SupportContactStore(application)

    private val _state = MutableStateFlow(SupportUiState())
    val state: StateFlow<SupportUiState> = _state.asStateFlow()

    private var account = SupportContactProfile()
    private var contact: SupportContactRecord? = null
    private var sheetActive = false
    private var isForeground = false
    private var createdConversationForNewSession: Int? = null
    /** In-flight conversation creation, shared by concurrent sends of a new session. */
    private var conversationCreateInFlight: Deferred<Int>? = null
    /** In-flight contact creation, keyed by the email it belongs to, so concurrent
     *  callers share one request and a new account can't inherit a stale one. */
    private var contactCreateInFlight: Pair<String, Deferred<SupportContactRecord>>? = null

    private var serverMessages: List<SupportMessage> = emptyList()
    private var pending: List<PendingMessage> = emptyList()
    private var nextTempId = -1
    /** Incremented on every reset so an in-flight bootstrap from a previous account can't
     *  apply its contact/conversations after the user logged out or switched accounts. */
    private var bootstrapToken = 0

    private var pollJob: Job? = null
    private var wsJob: Job? = null
    private var wsGeneration = 0
    private var webSocket: WebSocket? = null
    private var receiptJob: Job? = null

    /** Applies the signed-in profile. A different email gets a fresh contact — last-seen
     *  state must never carry across identities; the same email only pushes the update. */
    fun updateAccount(profile: SupportContactProfile) {
        // Profile is compared before assigning, so only an email change clears contact state.
        val sameContact = profile.email == account.email
        account = profile
        if (!sameContact) {
            clearContactState()
            bootstrap()
        } else if (_state.value.status == SupportStatus.Ready) {
            pushContactUpdate()
        }
    }

    /** Pushes the current profile to support. Best-effort — a failed push must not tear
     *  down an otherwise-ready chat. `bootstrapToken` guards against updating the wrong
     *  identity across a logout/account switch, and `contactUpdateMutex` serializes the
     *  remote calls so a slow earlier push can't land after a newer one. */
    private val contactUpdateMutex = Mutex()
    private fun pushContactUpdate() {
        if (contact == null) return
        val token = bootstrapToken
        viewModelScope.launch {
            contactUpdateMutex.withLock {
                // Re-checked after acquiring the lock because a reset may have happened while this
                // push waited.
                if (token != bootstrapToken) return@launch
                val record = contact ?: return@launch // contact was cleared (logout) while we queued
                runCatching { service.updateContact(record.sourceId, account) }
            }
        }
    }

    /** Lifecycle: app returned to foreground — resume live updates if the chat is ready. */
    fun enterForeground() {
        isForeground = true
        if (_state.value.status != SupportStatus.Ready) return
        startPolling()
        connectWebSocket()
        // Catch up with anything that arrived while backgrounded before WS/poll resume.
        viewModelScope.launch { refresh() }
    }

    /** Lifecycle: app backgrounded — stop polling and drop the socket, but KEEP contact state
     *  (lastSeen, messages) so the unread badge stays correct and the sheet resumes instantly.
     *  Also pauses receipt polling so the retained chat state can't keep firing refreshes
     *  every 10s in the background. */
    fun enterBackground() {
        isForeground = false
        stopPolling()
        disconnectWebSocket()
        // Re-evaluated after isForeground becomes false, which turns receipt polling off.
        updateReceiptPolling()
    }

    /** Wipes all support state on logout / account switch so one identity never inherits
     *  another's conversations, messages, or unread counts. */
    fun reset() {
        account = SupportContactProfile()
        clearContactState()
        // Staged / in-flight uploads belong to the signed-out identity — drop them.
        clearComposer()
        // Playback and recording are stopped so nothing from the signed-out identity keeps
        // running.
        voicePlayer.stop()
        voiceRecorder.cancel()
        // Also drop cached attachment copies so signed-out files don't stay on device.
        SupportAttachmentCache.clear(getApplication())
    }

    /** Subset of [reset] that keeps the stored contact mapping (email→sourceId) so re-login
     *  skips recreating the contact. Used when the account's email changes. */
    private fun clearContactState() {
        // Any captured bootstrapToken before this point stops matching, which halts pending
        // bootstrap, contact pushes and conversation creation.
        bootstrapToken += 1 // invalidate any in-flight bootstrap from the prior account
        stopPolling()
        disconnectWebSocket()
        conversationCreateInFlight?.cancel()
        conversationCreateInFlight = null
        createdConversationForNewSession = null
        // Only the deferred is cancelled; the async runs in viewModelScope so no other caller is
        // left waiting on it.
        contactCreateInFlight?.second?.cancel()
        contactCreateInFlight = null
        contact = null
        serverMessages = emptyList()
        pending = emptyList()
        nextTempId = -1
        _state.value = SupportUiState()
        updateReceiptPolling()
    }

    /** Resolves the contact for the signed-in email, loads its conversations and starts
     *  live updates; without an email everything is reset. */
    private fun bootstrap() {
        // A missing or empty email means there is no identity to bootstrap, so all state is wiped
        // instead.
        val email = account.email?.takeIf { it.isNotEmpty() } ?: return reset()
        // Captured token: every step after a suspension checks it, so a logout or account switch
        // mid-bootstrap discards the results.
        val token = ++bootstrapToken
        _state.update { it.copy(status = SupportStatus.Connecting) }
        viewModelScope.launch {
            try {
                val active = ensureContact(email)
                if (token != bootstrapToken) return@launch // superseded by reset / account switch
                contact = active
                // Ready is set before conversations load so pushContactUpdate and later sends see
                // a usable contact.
                _state.update { it.copy(status = SupportStatus.Ready) }
                pushContactUpdate()
                val conversations = service.listConversations(active.sourceId)
                if (token != bootstrapToken) return@launch
                _state.update { it.copy(conversations = conversations) }
                // Opens the first conversation only when none is selected yet, so a user's choice
                // isn't overridden.
                if (conversations.isNotEmpty() && _state.value.conversationId == null) {
                    _state.update { it.copy(conversationId = conversations.first().id) }
                }
                recomputeUnread()
                refresh()
                if (isForeground) {
                    startPolling()
                    connectWebSocket()
                }
            } catch (e: Exception) {
                // Errors from a superseded bootstrap are dropped so they can't mark the new
                // identity's chat as failed.
                if (token == bootstrapToken) _state.update { it.copy(status = SupportStatus.Error) }
            }
        }
    }

    fun retry() = bootstrap()

    /** One contact per email: reuse the store, else create + persist. */
    private suspend fun ensureContact(email: String): SupportContactRecord {
        contactStore.get(email)?.let {
            // A stored contact wins; any leftover in-flight entry is dropped so it can't be reused
            // later.
            contactCreateInFlight = null
            return it
        }
        // Concurrent callers for the same email await the one in-flight request; an entry for a
        // different email is ignored and replaced below.
        contactCreateInFlight?.let { (ownerEmail, deferred) ->
            if (ownerEmail == email) return deferred.await()
        }
        // Captured before the async starts so the created contact uses the profile as it was at
        // this call.
        val profile = account
        // Created in viewModelScope rather than the caller's scope so one caller being cancelled
        // doesn't cancel the request others are awaiting.
        val created = viewModelScope.async {
            val c = service.createContact(profile)
            SupportContactRecord(email, c.sourceId, c.pubsubToken, emptyMap())
                .also { contactStore.set(it) }
        }
        contactCreateInFlight = email to created
        try {
            return created.await()
        } catch (e: Exception) {
            // Cleared only if the entry still belongs to this email, so a newer account's
            // in-flight request isn't dropped.
            if (contactCreateInFlight?.first == email) contactCreateInFlight = null
            throw e
        }
    }

    private suspend fun refresh() {
        refreshConversations()
        refreshMessages()
    }

    private suspend fun refreshConversations() {
        val current = contact ?: return
        try {
            val conversations = service.listConversations(current.sourceId)
            // The contact may have changed during the request; results for a previous contact are
            // discarded.
            if (contact?.sourceId != current.sourceId) return
            _state.update { it.copy(conversations = conversations) }
            // Only resolve markers while the chat sheet is actually presented — otherwise
            // background polling would mark conversations seen without the user opening it.
            if (sheetActive) {
                val id = _state.value.conversationId
                conversations.firstOrNull { it.id == id }
                    ?.let { markRead(it.id, it.latestAgentMessageId) }
            }
            recomputeUnread()
            rebuildVisible()
        } catch (_: Exception) {
        }
    }

    private suspend fun refreshMessages() {
        val current = contact
        val convId = _state.value.conversationId
        if (current == null || convId == null) {
            // No contact or no selected conversation means nothing to show from the server;
            // pending sends may still appear.
            serverMessages = emptyList()
            rebuildVisible()
            return
        }
        try {
            val messages = service.listMessages(current.sourceId, convId)
            if (contact?.sourceId != current.sourceId) return
            // Also dropped if the user switched conversation while the request was running.
            if (_state.value.conversationId != convId) return
            serverMessages = sortMessages(messages)
            rebuildVisible()
            if (sheetActive) {
                markRead(convId, serverMessages.maxAgentMessageId())
                recomputeUnread()
            }
        } catch (_: Exception) {
        }
    }

    // ── Read state ──

    /** Marks a conversation seen up to `agentId`, persists it to the contact record and
     *  reports it to the server. */
    private fun markRead(convId: Int, agentId: Int) {
        val current = contact ?: return
        // Ids at or below 0 mean no agent message (maxAgentMessageId returns 0 for none), so there
        // is nothing to mark.
        if (agentId <= 0) return
        val seen = current.lastSeen[convId.toString()] ?: 0
        // lastSeen only moves forward; an equal or older id neither rewrites the store nor calls
        // the server.
        if (agentId <= seen) return
        contactStore.setLastSeen(current.email, convId, agentId)
        // The in-memory copy is updated alongside the store so recomputeUnread sees the new mark
        // without reloading.
        contact = current.copy(lastSeen = current.lastSeen + (convId.toString() to agentId))
        viewModelScope.launch { runCatching { service.markSeen(current.sourceId, convId) } }
    }

    /** Count agent replies not yet seen per conversation — the badge / NEW marker. */
    private fun recomputeUnread() {
        val current = contact
        if (current == null) {
            _state.update { it.copy(unreadCount = 0, unreadIds = emptyList()) }
            return
        }
        // The conversation on screen is seen live while the sheet is presented. When the
        // chat isn't presented it keeps its UNREAD marker — status is cleared only by an
        // explicit setActive(true).
        val viewingId = if (sheetActive) _state.value.conversationId else null
        val ids = mutableListOf<Int>()
        var total = 0
        for (conv in _state.value.conversations) {
            if (conv.id == viewingId) continue
            val seen = current.lastSeen[conv.id.toString()] ?: 0
            // Counts agent message ids above the last seen one, e.g. ids [4,7,9] with lastSeen 7
            // gives 1 unread.
            val n = conv.agentMessageIds.count { it > seen }
            if (n > 0) {
                total += n
                ids.add(conv.id)
            }
        }
        _state.update { it.copy(unreadCount = total, unreadIds = ids) }
    }

    /** Sheet presented / dismissed. On present: read the active conversation; the list
     *  stays visible without blanket-clearing its unread markers. Also updates receipt
     *  polling and refreshes when the sheet opens. */
    fun setActive(active: Boolean) {
        sheetActive = active
        // Marks against the messages already loaded; the refresh launched below marks again once
        // newer ones arrive.
        if (active) _state.value.conversationId?.let { markRead(it, serverMessages.maxAgentMessageId()) }
        recomputeUnread()
        updateReceiptPolling()
        if (active) viewModelScope.launch { refresh() }
    }

    fun selectConversation(id: Int) {
        if (_state.value.conversationId == id) return
        _state.update { it.copy(conversationId = id) }
        // Previous conversation's messages are dropped at once so they don't show under the new
        // selection while loading.
        serverMessages = emptyList()
        rebuildVisible()
        viewModelScope.launch {
            refreshMessages()
            recomputeUnread()
        }
    }

    /** Back-to-list: clear so the next send starts a brand-new conversation. */
    fun startNewConversation() {
        _state.update { it.copy(conversationId = null) }
        // Forgetting the created conversation makes the next send create a fresh one in
        // ensureConversation.
        createdConversationForNewSession = null
        serverMessages = emptyList()
        rebuildVisible()
        recomputeUnread()
    }

    // ── Sending — optimistic ────────────────────────────────────

    fun send(content: String, files: List<SupportOutgoingFile> = emptyList()) {
        val text = content.trim()
        // Nothing is queued without a contact, since deliver would have no sourceId to send with.
        if ((text.isEmpty() && files.isEmpty()) || contact == null) return
        // One message per staged file; the text rides on the first. A text-only
        // send is a single file-less message.
        val drafts = if (files.isEmpty()) listOf<SupportOutgoingFile?>(null) else files
        val now = System.currentTimeMillis()
        val batch = drafts.mapIndexed { index, file ->
            val id = nextTemp()
            PendingMessage(
                SupportMessage(
                    id = id,
                    content = if (index == 0) text else "",
                    fromAgent = false,
                    isActivity = false,
                    createdAt = now + index, // keep order within a burst
                    csat = null,
                    deliveryStatus = SupportDeliveryStatus.Sending,
                    attachments = listOfNotNull(file?.let {
                        SupportAttachment(
                            id = nextTemp(),
                            kind = SupportAttachmentRules.kind(it.mimeType),
                            name = it.name,
                            size = it.size,
                            localPath = it.path,
                        )
                    }),
                ),
                _state.value.conversationId,
                file,
            )
        }
        pending = pending + batch
        rebuildVisible()

        // Delivered one after another in one coroutine so the first message creates the
        // conversation the rest reuse.
        viewModelScope.launch { batch.forEach { deliver(it) } }
    }

    /** Tappable "Failed to send · Retry" → resends from a fresh optimistic state. */
    fun resend(tempId: Int) {
        // Only an item still pending can be resent; once the server copy replaced it, the id is
        // gone.
        val item = pending.firstOrNull { it.id == tempId } ?: return
        viewModelScope.launch { deliver(item) }
    }

    private suspend fun deliver(item: PendingMessage) {
        val current = contact ?: return
        patchPending(item.id, SupportDeliveryStatus.Sending)
        try {
            val conversationId = item.convId ?: ensureConversation(current)
            // Record the concrete conversation so rebuildVisible scopes this message to it.
            pending = pending.map {
                if (it.id == item.id) it.copy(convId = conversationId) else it
            }
            val file = item.file
            val msg = if (file != null) {
                service.sendAttachment(current.sourceId, conversationId, item.message.content, file)
            } else {
                service.sendMessage(current.sourceId, conversationId, item.message.content)
            }
            // A null or non-positive echo means no usable server copy, so the optimistic row is
            // dropped and the refresh supplies it.
            if (msg != null && msg.id > 0) {
                // Carry each staged attachment's localPath onto the echoed attachments so the
                // bubble keeps rendering the local file.
                val staged = item.message.attachments
                // Local paths are matched to echoed attachments by position, assuming the server
                // keeps their order.
                val merged = msg.attachments.mapIndexed { i, att ->
                    att.copy(localPath = staged.getOrNull(i)?.localPath)
                }
                val resolved = msg.copy(deliveryStatus = SupportDeliveryStatus.Sent, attachments = merged)
                // Hand the staged local files to the cache so opening an attachment reuses
                // them instead of downloading again.
                SupportAttachmentCache.adopt(resolved.attachments)
                pending = pending.map {
                    // The resolved row keeps its real id; rebuildVisible removes it once the same
                    // id arrives from the server.
                    if (it.id == item.id) PendingMessage(resolved, conversationId) else it
                }
            } else {
                pending = pending.filterNot { it.id == item.id }
            }
            rebuildVisible()
            refresh()
        } catch (_: Exception) {
            patchPending(item.id, SupportDeliveryStatus.Failed)
        }
    }

    private suspend fun ensureConversation(current: SupportContactRecord): Int {
        // Once a new-session conversation exists, every further send of that session goes to it
        // instead of creating another.
        createdConversationForNewSession?.let { return it }
        // Concurrent sends of a new session share one creation request, so a multi-file send lands
        // in one conversation.
        conversationCreateInFlight?.let { return it.await() }

        val sourceId = current.sourceId
        val token = bootstrapToken
        val created = viewModelScope.async {
            service.createConversation(sourceId)
        }
        conversationCreateInFlight = created
        try {
            val id = created.await()
            // Result is recorded only if no reset happened meanwhile; otherwise the id is still
            // returned to this send but isn't kept for the next identity.
            if (bootstrapToken == token) {
                conversationCreateInFlight = null
                createdConversationForNewSession = id
                // Only selects the new conversation if the user hasn't picked another one while it
                // was being created.
                if (_state.value.conversationId == null) {
                    _state.update { it.copy(conversationId = id) }
                }
            }
            return id
        } catch (e: Exception) {
            if (bootstrapToken == token) conversationCreateInFlight = null
            throw e
        }
    }

    private fun patchPending(tempId: Int, status: SupportDeliveryStatus) {
        val index = pending.indexOfFirst { it.id == tempId }
        if (index < 0) return
        val list = pending.toMutableList()
        list[index] = list[index].let { it.copy(message = it.message.copy(deliveryStatus = status)) }
        pending = list
        rebuildVisible()
    }

    // ── Rating (CSAT) ───────────────────────────────────────────────────────────

    /** Submits a satisfaction rating + optional feedback for an agent message. Optimistic:
     *  the rating is applied immediately and rolled back on failure. `feedback` is sent
     *  as given, even when empty. */
    suspend fun submitCsat(messageId: Int, rating: Int, feedback: String) {
        val current = contact ?: return
        val convId = _state.value.conversationId ?: return
        // Empty feedback is stored locally as null, while the server still receives the empty
        // string.
        applyCsat(messageId, rating, feedback.ifEmpty { null })
        try {
            service.submitCsat(current.sourceId, convId, messageId, rating, feedback)
        } catch (e: Exception) {
            // Rollback clears rating and feedback rather than restoring the earlier values.
            applyCsat(messageId, null, null)
            throw e
        }
        // Pull the server's CSAT state after the submit.
        refresh()
    }

    private fun applyCsat(messageId: Int, rating: Int?, feedback: String?) {
        // Only messages that already carry a CSAT prompt can be rated; others are left unchanged.
        val i = serverMessages.indexOfFirst { it.id == messageId && it.csat != null }
        if (i < 0) return
        val m = serverMessages[i]
        val list = serverMessages.toMutableList()
        list[i] = m.copy(csat = m.csat!!.copy(submittedRating = rating, submittedFeedback = feedback))
        serverMessages = list
        rebuildVisible()
    }

    // ── Merge + receipts ──────────────────────────────────────────────────────

    private fun rebuildVisible() {
        val serverIds = serverMessages.mapTo(HashSet()) { it.id }
        // A pending row whose id now appears from the server is redundant, so the server copy
        // replaces it.
        if (pending.any { it.id in serverIds }) {
            pending = pending.filterNot { it.id in serverIds }
        }
        // Merge this conversation's (or not yet assigned) un-echoed sends into the server
        // rows; server rows win on id collision — the pending copy is dropped above.
        val scoped = pending.filter { it.convId == _state.value.conversationId || it.convId == null }
        val merged = if (scoped.isEmpty()) {
            serverMessages
        } else {
            sortMessages(serverMessages + scoped.map { it.message })
        }
        val convId = _state.value.conversationId
        // The agent's last-seen time for this conversation drives the read stamps on outgoing
        // messages.
        val lastRead = _state.value.conversations.firstOrNull { it.id == convId }?.agentLastSeenAt
        _state.update { it.copy(visibleMessages = SupportReceipts.stamp(merged, lastRead)) }
        // Every rebuild re-evaluates receipt polling, so it stops as soon as no visible message is
        // unread.
        updateReceiptPolling()
    }

    /** Host foreground × sheet active × Ready × a visible message not yet read. */
    private fun updateReceiptPolling() {
        val s = _state.value
        val wanted = sheetActive && isForeground && s.status == SupportStatus.Ready &&
            s.conversationId != null && SupportReceipts.hasUnread(s.visibleMessages)
        if (wanted) {
            // Already running: a second loop would double the request rate.
            if (receiptJob?.isActive == true) return
            receiptJob = viewModelScope.launch {
                while (isActive) {
                    delay(RECEIPT_POLL_INTERVAL_MS)
                    refreshReadReceipt()
                }
            }
        } else {
            receiptJob?.cancel()
            receiptJob = null
        }
    }

    /** One cheap conversation-detail fetch per tick instead of the full conversation +
     *  message-list refresh that `refresh()` would run, so receipts stay near-live. */
    private suspend fun refreshReadReceipt() {
        val current = contact ?: return
        val convId = _state.value.conversationId ?: return
        val conv = runCatching {
            service.getConversation(current.sourceId, convId)
        }.getOrNull() ?: return
        if (contact?.sourceId != current.sourceId) return
        val existing = _state.value.conversations.firstOrNull { it.id == conv.id } ?: return
        // Nothing changed, so the visible list isn't rebuilt.
        if (existing.agentLastSeenAt == conv.agentLastSeenAt) return
        _state.update { s ->
            s.copy(conversations = s.conversations.map {
                if (it.id == conv.id) it.copy(agentLastSeenAt = conv.agentLastSeenAt) else it
            })
        }
        rebuildVisible()
    }

    private fun sortMessages(messages: List<SupportMessage>) =
        messages.sortedWith(compareBy({ it.createdAt ?: 0L }, { it.id }))

    private fun List<SupportMessage>.maxAgentMessageId(): Int =
        filter { it.fromAgent || it.csat != null }.maxOfOrNull { it.id } ?: 0

    private fun nextTemp(): Int {
        val id = nextTempId
        nextTempId -= 1
        return id
    }

    private data class PendingMessage(
        val message: SupportMessage,
        val convId: Int?,
        val file: SupportOutgoingFile? = null,
    ) {
        val id: Int get() = message.id
    }

    // ── Live updates: 45s poll + ActionCable WebSocket ────────────────────────

    /** Refreshes every 45s while active. */
    private fun startPolling() {
        // Only one poll loop at a time; stopPolling clears the job so it can restart later.
        if (pollJob != null) return
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                refresh()
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /** Opens an ActionCable socket: welcome → subscribe → message.created refreshes
     *  instantly. Reconnects until cancelled via the generation counter. */
    private fun connectWebSocket() {
        // wsJob being non-null means a loop is already running; a second connect would open a
        // duplicate socket.
        if (!isForeground || _state.value.status != SupportStatus.Ready || wsJob != null) return
        // Without a pubsub token there is nothing to subscribe with, so live updates fall back to
        // polling only.
        val token = contact?.pubsubToken?.takeIf { it.isNotEmpty() } ?: return
        // The generation is captured before launching; any later bump makes this loop exit at its
        // next check.
        val generation = ++wsGeneration
        wsJob = viewModelScope.launch { runWebSocket(token, generation, attempt = 0) }
    }

    private fun disconnectWebSocket() {
        wsGeneration += 1
        wsJob?.cancel()
        wsJob = null
        webSocket?.cancel()
        webSocket = null
    }

    private suspend fun runWebSocket(token: String, generation: Int, attempt: Int) {
        if (generation != wsGeneration) return
        val disconnected = CompletableDeferred<Unit>()
        // Starts at the caller's attempt and is reset to 0 once the socket opens, so a connection
        // that succeeds and later drops backs off from 1s again instead of continuing to grow.
        val attemptHolder = AtomicInteger(attempt)
        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Listener callbacks run off the main thread, so handling is moved into
                // viewModelScope where the rest of the state is touched.
                viewModelScope.launch { handleCableText(text, token, webSocket) }
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
                attemptHolder.set(0)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                disconnected.complete(Unit)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close handshake; disconnected completes on whichever of
                // failure, closing or closed comes first, and later completes are no-ops.
                webSocket.close(code, reason)
                disconnected.complete(Unit)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                disconnected.complete(Unit)
            }
        }
        val socket = service.openWebSocket(listener).also { webSocket = it }
        try {
            disconnected.await()
        } catch (e: Throwable) {
            socket.cancel()
            throw e
        }
        // A disconnect or a newer connect bumps wsGeneration, so a stale loop stops here instead
        // of reopening a socket alongside the current one.
        if (generation != wsGeneration) return
        webSocket = null
        // Exponential backoff, capped at 30s.
        val backoffSeconds = min(30.0, 2.0.pow(attemptHolder.get()))
        delay((1_000 * backoffSeconds).toLong())
        // Checked again after the delay because the generation may have changed while waiting.
        if (generation != wsGeneration) return
        runWebSocket(token, generation, attemptHolder.get() + 1)
    }

    /** Cable wire reference: welcome → subscribe (with `pubsub_token`); ping and
     *  confirm_subscription ignored; a `message.created` broadcast of an agent reply
     *  (message_type 1) or a CSAT prompt refreshes conversations + messages. */
    private suspend fun handleCableText(text: String, token: String, webSocket: WebSocket) {
        val json = runCatching { Json.parse(text).asObjectOrNull() }.getOrNull() ?: return
        when (json["type"]?.asStringOrNull()) {
            "welcome" -> {
                // The identifier is itself a JSON string nested inside the subscribe command, so
                // it is stringified separately first.
                val identifier = Json.stringify(
                    mapOf("channel" to "RoomChannel", "pubsub_token" to token),
                )
                webSocket.send(Json.stringify(mapOf("command" to "subscribe", "identifier" to identifier)))
                return
            }
            "ping", "confirm_subscription" -> return
        }
        // Only a broadcast carrying a message object reaches here; welcome, ping and
        // confirm_subscription returned above.
        val message = json["message"]?.asObjectOrNull() ?: return
        if (message["event"]?.asStringOrNull() != "message.created") return
        val data = message["data"]?.asObjectOrNull() ?: return
        val isCsat = data["content_type"]?.asStringOrNull() == "input_csat"
        val messageType = data["message_type"]?.asIntOrNull()
        // Only agent replies (message_type 1) and CSAT prompts trigger a refresh; other
        // message.created events are ignored.
        if (messageType == 1 || isCsat) refresh()
    }

    // ── Composer (media + voice) ──────────────────────────────────────────────

    private val _composer = MutableStateFlow(SupportComposerState())
    val composer: StateFlow<SupportComposerState> = _composer.asStateFlow()
    val voicePlayer = SupportVoicePlayer(viewModelScope)
    val voiceRecorder = SupportVoiceRecorder(application)

    private fun string(id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)
    /** Per-key processing jobs so a card's X can cancel that file's compression in flight. */
    private val processingJobs = mutableMapOf<Long, Job>()
    private var nextComposerKey = 0L

    fun clearComposerError() = _composer.update { it.copy(error = null) }

    /** Stage picker / share-sheet results. Video runs background compression unless `raw`;
     *  images are compressed unless `raw`; everything else is copied, then turned into a card. */
    fun addPicked(uris: List<Uri>, raw: Boolean) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            var error: String? = null
            for (uri in uris) {
                val c = _composer.value
                // Staged plus still-processing files together are capped at 5; the rest of the
                // batch is skipped.
                if (c.staged.size + c.processing.size >= 5) {
                    error = string(R.string.support_attach_too_many, 5)
                    break
                }
                val picked = SupportMediaFiles.describe(app, uri, "attachment")
                val mime = SupportAttachmentRules.resolveMime(picked.name, picked.reportedMime)
                if (mime == null) {
                    error = string(R.string.support_attach_unsupported, picked.name)
                    // An unsupported file is reported but the remaining files are still tried;
                    // only the last error shows.
                    continue
                }
                val kind = SupportAttachmentRules.kind(mime)
                // Videos go to a separate job so compression runs in the background with its own
                // progress card.
                if (!raw && kind == SupportAttachment.Kind.Video) {
                    startVideoCompression(picked, mime)
                    continue
                }
                try {
                    val (file, finalMime) = if (!raw && kind == SupportAttachment.Kind.Image) {
                        SupportMediaFiles.compressImage(app, picked, mime)
                    } else {
                        SupportMediaFiles.copyRaw(app, picked, extensionFor(picked.name, mime)) to mime
                    }
                    // Renamed only when compression actually transcoded (PNG → JPEG).
                    val name = if (finalMime != mime) renameExtension(picked.name, "jpg") else picked.name
                    stage(
                        SupportOutgoingFile(name, finalMime, file.path),
                        kind,
                        previewPath = if (kind == SupportAttachment.Kind.Image) file.path else null,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (_: SupportAttachmentRejectedException) {
                    error = string(R.string.support_attach_too_large, picked.name, 20)
                } catch (_: Exception) {
                    error = string(R.string.support_attach_read_failed, picked.name)
                }
            }
            _composer.update { it.copy(error = error) }
        }
    }

    private fun startVideoCompression(picked: PickedFile, mime: String) {
        // Composer keys come from one counter shared with staged cards, so processing and staged
        // keys never clash.
        val key = nextComposerKey++
        _composer.update {
            it.copy(processing = it.processing + ProcessingSupportAttachment(key, picked.name))
        }
        processingJobs[key] = viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                val video = SupportVideoCompressor.compress(app, picked.uri) { progress ->
                    _composer.update { state ->
                        state.copy(
                            processing = state.processing.map {
                                if (it.key == key) it.copy(progress = progress) else it
                            },
                        )
                    }
                }
                stage(
                    SupportOutgoingFile(renameExtension(picked.name, "mp4"), "video/mp4", video.path),
                    SupportAttachment.Kind.Video,
                    previewPath = SupportMediaFiles.videoThumbnail(app, video)?.path,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: SupportVideoTooLongException) {
                _composer.update {
                    it.copy(error = string(R.string.support_video_too_long, picked.name, SupportAttachmentRules.maxVideoMinutes))
                }
            } catch (_: Exception) {
                // Compression failed → fall back to the raw original. File passes through
                // unchanged (this is not a transcode), so its extension still describes what
                // gets uploaded.
                val raw = runCatching { SupportMediaFiles.copyRaw(app, picked, extensionFor(picked.name, mime)) }.getOrNull()
                if (raw == null) {
                    _composer.update {
                        it.copy(error = string(R.string.support_video_compress_failed, picked.name, 20))
                    }
                } else {
                    stage(SupportOutgoingFile(picked.name, mime, raw.path), SupportAttachment.Kind.Video, previewPath = SupportMediaFiles.videoThumbnail(app, raw)?.path)
                }
            } finally {
                // Runs on success, error and cancel, so a finished or cancelled card never stays
                // in the processing list.
                processingJobs.remove(key)
                _composer.update { it.copy(processing = it.processing.filterNot { p -> p.key == key }) }
            }
        }
    }

    private fun stage(file: SupportOutgoingFile, kind: SupportAttachment.Kind, previewPath: String?) {
        _composer.update {
            it.copy(staged = it.staged + StagedSupportAttachment(nextComposerKey++, file, kind, previewPath))
        }
    }

    /** Cancel one in-flight compression (its card's X). */
    fun cancelProcessing(key: Long) {
        processingJobs.remove(key)?.cancel()
        _composer.update { it.copy(processing = it.processing.filterNot { p -> p.key == key }) }
    }

    fun removeStaged(key: Long) {
        // Free the disk copy this card owns immediately.
        _composer.value.staged.firstOrNull { it.key == key }
            ?.let { File(it.file.path).delete() }
        _composer.update { it.copy(staged = it.staged.filterNot { a -> a.key == key }) }
    }

    /** Send the drafted text + staged files as one send call; true when it took them,
     *  false while files are still processing or there's nothing to send. */
    fun sendComposer(text: String): Boolean {
        val current = _composer.value
        // Files still compressing would be left out, so sending is refused until they finish.
        if (current.processing.isNotEmpty()) return false
        if (text.isBlank() && current.staged.isEmpty()) return false
        if (contact == null) return false
        // The composer is cleared before send so the staged files can't be sent twice.
        _composer.value = SupportComposerState()
        send(text, current.staged.map { it.file })
        return true
    }

    /** Voice notes send immediately — no preview row. */
    fun sendVoice(clip: SupportVoiceRecorder.Clip) {
        send("", listOf(SupportOutgoingFile(SupportVoiceRecorder.fileName(), "audio/mp4", clip.file.path)))
    }

    fun showComposerError(message: String) = _composer.update { it.copy(error = message) }

    /** Cancel every in-flight compression and drop staged cards. */
    private fun clearComposer() {
        processingJobs.values.forEach { it.cancel() }
        processingJobs.clear()
        _composer.value = SupportComposerState()
    }

    /** The readable file for an attachment via the shared cache. Null when it can't be
     *  obtained. */
    suspend fun attachmentFile(attachment: SupportAttachment): File? =
        runCatching { SupportAttachmentCache.fetch(getApplication(), service, attachment) }.getOrNull()

    fun openAttachment(attachment: SupportAttachment, onFailed: () -> Unit) {
        viewModelScope.launch {
            val file = attachmentFile(attachment)
            val mime = SupportAttachmentRules.resolveMime(attachment.name, null)
            val opened = file != null && SupportAttachmentCache.openWithSystem(getApplication(), file, mime)
            if (!opened) onFailed()
        }
    }

    private fun extensionFor(name: String, mime: String): String {
        val extension = name.substringAfterLast('.', "").lowercase()
        // An existing extension up to 5 characters is kept; otherwise one is looked up by MIME,
        // falling back to "bin".
        if (extension.isNotEmpty() && extension.length <= 5) return extension
        return SupportAttachmentRules.extensionMime.entries.firstOrNull { it.value == mime }?.key ?: "bin"
    }

    private fun renameExtension(name: String, extension: String): String {
        // A name without a dot keeps its whole text as base; a blank base becomes "attachment".
        val base = name.substringBeforeLast('.', name).ifBlank { "attachment" }
        return "$base.$extension"
    }

    override fun onCleared() {
        stopPolling()
        disconnectWebSocket()
        receiptJob?.cancel()
        clearComposer()
        voicePlayer.stop()
        voiceRecorder.cancel()
        super.onCleared()
    }

    private companion object {
        /** Conversation poll interval while in the foreground. */
        const val POLL_INTERVAL_MS = 45_000L
        /** Read-receipt poll interval while a visible message is still unread. */
        const val RECEIPT_POLL_INTERVAL_MS = 10_000L
    }
}
