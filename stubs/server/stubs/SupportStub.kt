// Stands in for the support server (chatwoot.example): the Chatwoot public client API and ActionCable websocket SupportService calls.
package stubs

import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.JsonObject
import com.caltevel.nezalab.agakoti.core.json.asIntOrNull
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import java.net.URLEncoder
import java.util.UUID
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

/**
 * Contacts (by source_id), their conversations and messages, uploaded attachments (served back
 * under https://chatwoot.example/rails/active_storage/blobs/...), last-seen marks and CSAT answers.
 * The agent side (replies, CSAT prompts, read marks) only acts when a test or the start command
 * calls [agentReply], [csatPrompt] or [agentRead]; each pushes its event to the contact's sockets.
 */
object SupportStub : Dispatcher() {
    const val HOST = "chatwoot.example"
    const val AGENT_NAME = "Support Agent"

    private class Contact(val id: Int, val sourceId: String, val pubsubToken: String, var profile: JsonObject?)
    private class Attachment(val id: Int, val name: String, val mime: String, val bytes: ByteArray)
    private class Message(
        val id: Int,
        val conversationId: Int,
        val content: String,
        val messageType: Int,
        val contentType: String,
        val createdAt: Long,
        val senderName: String?,
        val attachments: List<Attachment>,
        var csatResponse: Map<String, Any?>? = null,
    )
    private class Conversation(val id: Int, val contact: Contact, val createdAt: Long) {
        val messages = mutableListOf<Message>()
        var agentLastSeenAt = 0L
        var contactLastSeenAt = 0L
    }
    private class Subscription(val socket: WebSocket, val identifier: String, val token: String)

    private var nextId = 1
    private val contacts = mutableMapOf<String, Contact>()
    private val conversations = mutableListOf<Conversation>()
    private val attachments = mutableMapOf<Int, Attachment>()
    private val subscriptions = mutableListOf<Subscription>()

    /** While false every request gets 503, as when the support server is down. */
    @Volatile var available = true

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (!available) return json(503, mapOf("error" to "unavailable"))
        val path = request.url.pathSegments
        if (path == listOf("cable")) return MockResponse.Builder().webSocketUpgrade(CableListener()).build()
        if (path.size == 5 && path.take(3) == listOf("rails", "active_storage", "blobs")) {
            val attachment = attachments[path[3].toIntOrNull()] ?: return notFound()
            return MockResponse.Builder().addHeader("Content-Type", attachment.mime).body(Buffer().write(attachment.bytes)).build()
        }
        // public/api/v1/inboxes/{inbox}/contacts[/{source_id}[/conversations[/{id}[/messages[/{message_id}]|/update_last_seen]]]]
        if (path.size < 6 || path.take(3) != listOf("public", "api", "v1") || path[3] != "inboxes" || path[5] != "contacts") return notFound()
        // The inbox segment, path[4], is never checked, so every inbox value reaches the same
        // contacts and conversations. In the Chatwoot public API, the inbox identifier selects the
        // inbox, and an unknown one is rejected.
        val rest = path.drop(6)
        val method = request.method
        if (rest.isEmpty()) return if (method == "POST") createContact(body(request)) else notFound()
        val contact = contacts[rest[0]] ?: return notFound()
        if (rest.size == 1) {
            if (method != "PATCH" && method != "GET") return notFound()
            if (method == "PATCH") contact.profile = body(request)
            return json(200, contactJson(contact))
        }
        if (rest[1] != "conversations") return notFound()
        if (rest.size == 2) {
            return when (method) {
                "GET" -> json(200, conversations.filter { it.contact === contact }.map(::conversationJson))
                "POST" -> json(200, conversationJson(newConversation(contact)))
                else -> notFound()
            }
        }
        val conversation = conversations.firstOrNull { it.id == rest[2].toIntOrNull() && it.contact === contact }
            ?: return notFound()
        return when {
            rest.size == 3 && method == "GET" -> json(200, conversationJson(conversation))
            rest.size == 4 && rest[3] == "update_last_seen" && method == "POST" -> {
                conversation.contactLastSeenAt = now()
                json(200, emptyMap<String, Any>())
            }
            rest.size == 4 && rest[3] == "messages" && method == "GET" -> json(200, conversation.messages.map(::messageJson))
            rest.size == 4 && rest[3] == "messages" && method == "POST" -> postMessage(conversation, request)
            rest.size == 5 && rest[3] == "messages" && method == "PATCH" -> submitCsat(conversation, rest[4].toIntOrNull(), body(request))
            else -> notFound()
        }
    }

    // ── the agent side, called by tests and the start command ──

    /** An agent's reply in the contact's newest conversation (one is opened if it has none). */
    @Synchronized
    fun agentReply(email: String, text: String): Int {
        val conversation = agentConversation(email)
        val message = addMessage(conversation, text, messageType = 1, contentType = "text", senderName = AGENT_NAME)
        push(conversation.contact, "message.created", messageJson(message))
        return message.id
    }

    /** A CSAT survey prompt in the contact's newest conversation. */
    @Synchronized
    fun csatPrompt(email: String): Int {
        val conversation = agentConversation(email)
        val message = addMessage(conversation, "", messageType = 3, contentType = "input_csat", senderName = null)
        push(conversation.contact, "message.created", messageJson(message))
        return message.id
    }

    /** The agent reads the contact's newest conversation now. */
    @Synchronized
    fun agentRead(email: String) {
        val conversation = agentConversation(email)
        conversation.agentLastSeenAt = now()
        push(conversation.contact, "conversation.read", conversationJson(conversation))
    }

    /** The submitted CSAT rating of a prompt, null while unanswered. */
    @Synchronized
    fun csatRating(messageId: Int): Int? =
        conversations.flatMap { it.messages }.firstOrNull { it.id == messageId }?.csatResponse?.get("rating") as? Int

    /** Whether a socket of this email's contact is subscribed to its RoomChannel. */
    @Synchronized
    fun subscribed(email: String): Boolean {
        val tokens = contacts.values.filter { emailOf(it) == email }.map { it.pubsubToken }
        return subscriptions.any { it.token in tokens }
    }

    // ── API handlers ──

    private fun createContact(payload: JsonObject?): MockResponse {
        val contact = Contact(nextId++, UUID.randomUUID().toString(), UUID.randomUUID().toString().replace("-", ""), payload)
        contacts[contact.sourceId] = contact
        return json(200, contactJson(contact))
    }

    private fun newConversation(contact: Contact): Conversation =
        Conversation(nextId++, contact, now()).also { conversations += it }

    private fun postMessage(conversation: Conversation, request: RecordedRequest): MockResponse {
        val contentType = request.headers["Content-Type"]?.toMediaTypeOrNull()
        if (contentType?.subtype != "form-data") {
            val content = body(request)?.get("content")?.asStringOrNull() ?: return json(422, mapOf("error" to "content missing"))
            return json(200, messageJson(addMessage(conversation, content, 0, "text", contactName(conversation.contact))))
        }
        var content = ""
        val files = mutableListOf<Attachment>()
        val boundary = contentType.parameter("boundary") ?: return json(422, mapOf("error" to "no boundary"))
        MultipartReader(Buffer().write(request.body?.toByteArray() ?: ByteArray(0)), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val field = Regex("""name="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (field == "content") content = String(bytes)
                if (field == "attachments[]" && fileName != null) {
                    val mime = part.headers["Content-Type"] ?: "application/octet-stream"
                    files += Attachment(nextId++, fileName, mime, bytes).also { attachments[it.id] = it }
                }
            }
        }
        if (files.isEmpty() && content.isEmpty()) return json(422, mapOf("error" to "empty message"))
        return json(200, messageJson(addMessage(conversation, content, 0, "text", contactName(conversation.contact), files)))
    }

    private fun submitCsat(conversation: Conversation, messageId: Int?, payload: JsonObject?): MockResponse {
        val message = conversation.messages.firstOrNull { it.id == messageId && it.contentType == "input_csat" }
            ?: return notFound()
        val response = payload?.get("submitted_values")?.asObjectOrNull()?.get("csat_survey_response")?.asObjectOrNull()
        val rating = response?.get("rating")?.asIntOrNull()
        if (rating == null || rating !in 1..5) return json(422, mapOf("error" to "rating must be 1 to 5"))
        message.csatResponse = mapOf("rating" to rating, "feedback_message" to response["feedback_message"]?.asStringOrNull())
        return json(200, messageJson(message))
    }

    // ── state helpers ──

    private fun agentConversation(email: String): Conversation {
        val contact = contacts.values.lastOrNull { emailOf(it) == email } ?: error("no support contact for $email")
        return conversations.lastOrNull { it.contact === contact } ?: newConversation(contact)
    }

    private fun addMessage(
        conversation: Conversation,
        content: String,
        messageType: Int,
        contentType: String,
        senderName: String?,
        files: List<Attachment> = emptyList(),
    ): Message = Message(nextId++, conversation.id, content, messageType, contentType, now(), senderName, files)
        .also { conversation.messages += it }

    private fun emailOf(contact: Contact) = contact.profile?.get("email")?.asStringOrNull()

    private fun contactName(contact: Contact) = contact.profile?.get("name")?.asStringOrNull()

    private fun now() = System.currentTimeMillis() / 1000

    // ── JSON shapes the client reads ──

    private fun contactJson(contact: Contact) = mapOf(
        "id" to contact.id,
        "source_id" to contact.sourceId,
        "pubsub_token" to contact.pubsubToken,
        "name" to contactName(contact),
        "email" to emailOf(contact),
    )

    /**
     * Here "status" is always "open" and "inbox_id" is always 1, whatever has happened to the
     * conversation. Chatwoot reports the conversation's actual status and inbox.
     */
    private fun conversationJson(conversation: Conversation) = mapOf(
        "id" to conversation.id,
        "inbox_id" to 1,
        "status" to "open",
        "created_at" to conversation.createdAt,
        "last_activity_at" to (conversation.messages.maxOfOrNull { it.createdAt } ?: conversation.createdAt),
        "agent_last_seen_at" to conversation.agentLastSeenAt,
        "contact_last_seen_at" to conversation.contactLastSeenAt,
        "messages" to conversation.messages.map(::messageJson),
    )

    private fun messageJson(message: Message) = mapOf(
        "id" to message.id,
        "conversation_id" to message.conversationId,
        "content" to message.content,
        "message_type" to message.messageType,
        "content_type" to message.contentType,
        "content_attributes" to if (message.contentType == "input_csat") {
            mapOf("display_type" to "emoji") +
                (message.csatResponse?.let { mapOf("submitted_values" to mapOf("csat_survey_response" to it)) } ?: emptyMap())
        } else {
            emptyMap()
        },
        "created_at" to message.createdAt,
        "sender" to when (message.messageType) {
            0 -> mapOf("type" to "contact", "name" to message.senderName)
            1 -> mapOf("type" to "user", "name" to message.senderName)
            else -> null
        },
        "attachments" to message.attachments.map { attachment ->
            val url = "https://$HOST/rails/active_storage/blobs/${attachment.id}/" +
                URLEncoder.encode(attachment.name, "UTF-8").replace("+", "%20")
            mapOf(
                "id" to attachment.id,
                "message_id" to message.id,
                "file_type" to fileType(attachment.mime),
                "extension" to attachment.name.substringAfterLast('.', ""),
                "data_url" to url,
                "thumb_url" to if (fileType(attachment.mime) == "image") url else "",
                "file_size" to attachment.bytes.size,
            )
        },
    )

    private fun fileType(mime: String) = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("audio/") -> "audio"
        mime.startsWith("video/") -> "video"
        else -> "file"
    }

    private fun body(request: RecordedRequest): JsonObject? =
        runCatching { Json.parse(request.body?.utf8().orEmpty()).asObjectOrNull() }.getOrNull()

    private fun json(code: Int, value: Any): MockResponse =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json; charset=utf-8")
            .body(Json.stringify(value)).build()

    private fun notFound() = json(404, mapOf("error" to "not found"))

    // ── ActionCable ──

    /** Sends [event] with [data] to every RoomChannel subscription of the contact. */
    private fun push(contact: Contact, event: String, data: Map<String, Any?>) {
        subscriptions.filter { it.token == contact.pubsubToken }.forEach {
            it.socket.send(Json.stringify(mapOf("identifier" to it.identifier, "message" to mapOf("event" to event, "data" to data))))
        }
    }

    private class CableListener : WebSocketListener() {
        /**
         * After this welcome the socket sends nothing of its own except pushed events. An
         * ActionCable server also sends periodic ping messages, so a client that watches for pings
         * finds this socket silent.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(Json.stringify(mapOf("type" to "welcome")))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val command = runCatching { Json.parse(text).asObjectOrNull() }.getOrNull() ?: return
            // Only "subscribe" is acted on. An "unsubscribe" command, which ActionCable honours,
            // is ignored here, so the subscription and its pushes last until the socket closes or
            // fails.
            if (command["command"]?.asStringOrNull() != "subscribe") return
            val identifier = command["identifier"]?.asStringOrNull() ?: return
            val token = runCatching { Json.parse(identifier).asObjectOrNull() }.getOrNull()
                ?.get("pubsub_token")?.asStringOrNull() ?: return
            synchronized(SupportStub) { subscriptions += Subscription(webSocket, identifier, token) }
            webSocket.send(Json.stringify(mapOf("identifier" to identifier, "type" to "confirm_subscription")))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            drop(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) {
            synchronized(SupportStub) { subscriptions.removeAll { it.socket === webSocket } }
        }
    }
}
