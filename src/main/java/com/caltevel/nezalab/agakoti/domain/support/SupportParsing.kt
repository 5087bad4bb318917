package com.caltevel.nezalab.agakoti.domain.support

import com.caltevel.nezalab.agakoti.core.json.JsonNumber
import com.caltevel.nezalab.agakoti.core.json.JsonObject
import com.caltevel.nezalab.agakoti.core.json.JsonString
import com.caltevel.nezalab.agakoti.core.json.JsonValue
import com.caltevel.nezalab.agakoti.core.json.asArrayOrNull
import com.caltevel.nezalab.agakoti.core.json.asIntOrNull
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Pure parsing of the Chatwoot chat responses.
 *
 * Every function takes the already-decoded JSON tree and returns plain values, never throwing on
 * bad or missing input.
 */
object SupportParsing {
    /**
     * Parse a JSON number (Unix seconds/ms) or an ISO-8601 string into epoch milliseconds. Null for
     * anything unparseable, never throws.
     */
    fun parseEpochMs(value: JsonValue?): Long? {
        when (value) {
            is JsonNumber -> {
                val n = value.raw.toDoubleOrNull()?.takeIf { it.isFinite() } ?: return null
                // Time comes in either seconds or milliseconds; a 13-digit magnitude is already
                // milliseconds, anything smaller is seconds.
                return if (n > 1_000_000_000_000) n.toLong() else (n * 1000).toLong()
            }
            is JsonString -> {
                var s = value.value.trim()
                if (s.isEmpty()) return null
                // Accepts the space-separated form "2024-01-02 03:04:05Z" by turning the first
                // space into the 'T' both patterns require; strings that already have a 'T' are
                // left alone.
                if (!s.contains("T")) s = s.replace(" ", "T")
                for (format in isoFormats()) {
                    // parse stops at the first pattern that matches; runCatching turns a
                    // ParseException into a try of the next pattern.
                    runCatching { format.parse(s) }.getOrNull()?.let { return it.time }
                }
                return null
            }
            else -> return null
        }
    }

    /**
     * Fresh formatters on every call, since SimpleDateFormat keeps mutable parse state and is not
     * thread-safe to share. XXX takes "Z" or "+02:00", so a string without an offset matches
     * neither pattern and yields null.
     */
    private fun isoFormats(): List<SimpleDateFormat> =
        listOf(
            // Fractional seconds first, then the plain-seconds shape.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
        )

    /**
     * Parse one message object. Null when unusable (no id). Strips links from `input_csat` prompts,
     * collapses runs of blank lines, and extracts the attachments and any rating card.
     */
    fun message(raw: JsonValue?): SupportMessage? {
        val item = raw?.asObjectOrNull() ?: return null
        val id = intValue(item["id"]) ?: return null
        if (id <= 0) return null
        val messageType = item["message_type"]?.asIntOrNull()
        // The direction arrives either as an int (1 outgoing, 2 activity) or as a string
        // ("outgoing", "activity"); accept both.
        val directionString = item["message_type"]?.asStringOrNull()
        val isOutgoing = messageType == 1 || directionString == "outgoing"
        // Direction 2 (or "activity") is an activity row --a system notice about the
        // conversation, not something anyone wrote to the customer.
        val isActivity = messageType == 2 || directionString == "activity"
        val sender = item["sender"]?.asObjectOrNull()
        val isBot = isOutgoing && sender?.get("type")?.asStringOrNull() == "agent_bot"
        // The author's name rides on the message's `sender`; blank names read as none.
        val senderName =
            sender?.get("name")?.asStringOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        var content = (item["content"] as? JsonString)?.value ?: ""
        val isCsat = item["content_type"]?.asStringOrNull() == "input_csat"
        // Rating prompts drop any links in their text.
        if (isCsat) {
            content = content.replace(Regex("""https?://\S+"""), "")
        }
        // Three or more newlines in a row collapse to one blank line; the trim runs after link
        // removal, so a prompt that was only a link ends up empty.
        content = content.replace(Regex("""\n{3,}"""), "\n\n").trim()
        val createdAt = parseEpochMs(item["created_at"])
        val csat = if (isCsat) csat(item) else null
        val attachments =
            item["attachments"]?.asArrayOrNull()?.items?.mapNotNull { attachment(it) } ?: emptyList()
        return SupportMessage(
            id = id,
            content = content,
            fromAgent = isOutgoing,
            isActivity = isActivity,
            createdAt = createdAt,
            senderName = senderName,
            csat = csat,
            deliveryStatus = null,
            attachments = attachments,
            fromBot = isBot,
        )
    }

    /** One attachments[] object. Skipped when its kind or its link isn't one the app can show. */
    fun attachment(raw: JsonValue?): SupportAttachment? {
        val item = raw?.asObjectOrNull() ?: return null
        val id = intValue(item["id"]) ?: return null
        if (id <= 0) return null
        // file_type comes as a string or as an integer (0 image, 1 audio, 2 video, 3 file).
        val kindValue = item["file_type"]
        val kind =
            when (kindValue) {
                is JsonString ->
                    when (kindValue.value) {
                        "image" -> SupportAttachment.Kind.Image
                        "audio" -> SupportAttachment.Kind.Audio
                        "video" -> SupportAttachment.Kind.Video
                        "file" -> SupportAttachment.Kind.File
                        else -> null
                    }
                is JsonNumber ->
                    when (kindValue.raw.toIntOrNull()) {
                        0 -> SupportAttachment.Kind.Image
                        1 -> SupportAttachment.Kind.Audio
                        2 -> SupportAttachment.Kind.Video
                        3 -> SupportAttachment.Kind.File
                        else -> null
                    }
                else -> null
            } ?: return null
        val dataUrl = onChatwootHost(item["data_url"]) ?: return null
        // thumb_url only applies to images; one that isn't on the Chatwoot host reads as no thumbnail.
        val thumbUrl = if (kind == SupportAttachment.Kind.Image) onChatwootHost(item["thumb_url"]) else null
        val extension =
            item["extension"]?.asStringOrNull()?.takeIf { it.isNotEmpty() }
        // A fractional size is truncated toward zero; a non-numeric or string value gives null.
        val fileSize = (item["file_size"] as? JsonNumber)?.raw?.toDoubleOrNull()?.toLong()
        return SupportAttachment(
            id = id,
            kind = kind,
            name = attachmentName(dataUrl, extension),
            size = fileSize,
            dataUrl = dataUrl,
            thumbUrl = thumbUrl,
        )
    }

    /**
     * Only URLs on the Chatwoot origin are accepted (exact https scheme, host, and port), so a
     * crafted message can't point the app at arbitrary third-party URLs.
     */
    private fun onChatwootHost(value: JsonValue?): String? {
        val raw = value?.asStringOrNull() ?: return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val host = URI("https://chatwoot.example")
        return if (uri.scheme == "https" && uri.host == host.host && uri.port == host.port) raw else null
    }

    /** The display name for a row: the last non-empty url segment, decoded, else a generic label. */
    private fun attachmentName(
        dataUrl: String,
        fallbackExtension: String?,
    ): String {
        val segment =
            runCatching { URI(dataUrl).path }.getOrNull()?.split('/')?.lastOrNull { it.isNotBlank() }
        val decoded =
            segment?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() ?: it }?.trim()
        if (!decoded.isNullOrEmpty()) return decoded
        return if (fallbackExtension != null) "attachment.$fallbackExtension" else "attachment"
    }

    /** Parse the rating card off an `input_csat` message. Selection is the parent message's job. */
    fun csat(record: JsonObject): SupportCsat {
        val attrs = record["content_attributes"]?.asObjectOrNull()
        val displayType =
            if (attrs?.get("display_type")?.asStringOrNull() == "star") SupportCsatDisplayType.Star else SupportCsatDisplayType.Emoji
        val response = attrs?.get("submitted_values")?.asObjectOrNull()?.get("csat_survey_response")?.asObjectOrNull()
        // Ratings outside 1 to 5 are dropped to null rather than clamped.
        val rating = intValue(response?.get("rating"))?.takeIf { it in 1..5 }
        val feedback =
            response?.get("feedback_message")?.asStringOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        return SupportCsat(displayType, rating, feedback)
    }

    /**
     * Accept the message list as a bare array or inside a `payload` envelope; anything else reads
     * as empty.
     */
    fun messageArray(data: JsonValue?): List<JsonValue> {
        // A bare array wins; the payload envelope is only checked when the value is not an array.
        data?.asArrayOrNull()?.let { return it.items }
        return data?.asObjectOrNull()?.get("payload")?.asArrayOrNull()?.items ?: emptyList()
    }

    /**
     * Parse a conversation detail object (messages embedded) into the cursor-relevant digest. Null
     * when there is no usable id. Messages are reduced whole through [message]; the digest tracks
     * the newest non-empty text, the latest activity time and the agent message ids.
     */
    fun conversation(raw: JsonValue?): SupportConversation? {
        val item = raw?.asObjectOrNull() ?: return null
        val id = intValue(item["id"]) ?: return null
        if (id <= 0) return null
        val messages = messageArray(item["messages"]).mapNotNull { message(it) }
        var lastActivity = parseEpochMs(item["last_activity_at"]) ?: parseEpochMs(item["created_at"])
        // Agent rows and rating cards count as agent messages; the highest such id is tracked
        // alongside.
        val agentMessageIds = mutableListOf<Int>()
        var latestAgentMessageId = 0
        // Starts at -1 so a message with no timestamp (counted as 0) can still become the newest
        // text.
        var lastContentAt = -1L
        var lastMessageContent: String? = null
        for (message in messages) {
            val created = message.createdAt ?: 0L
            if (message.createdAt != null) {
                // Only real timestamps raise the activity time; a message without createdAt still
                // counts as 0 for the newest-text comparison below.
                lastActivity = maxOf(lastActivity ?: Long.MIN_VALUE, created)
            }
            // Ties go to the later row, so the newest non-empty text wins.
            if (!message.isActivity && message.content.isNotEmpty() && created >= lastContentAt) {
                lastContentAt = created
                lastMessageContent = message.content
            }
            if (message.fromAgent || message.csat != null) {
                agentMessageIds += message.id
                // Tracks the largest agent message id, not the newest by time; it stays 0 when
                // there are none.
                if (message.id > latestAgentMessageId) latestAgentMessageId = message.id
            }
        }
        val status = item["status"]?.asStringOrNull()
        // Epoch 0 is "never"; anything else is an agent's read/reply marker.
        val agentLastSeenAt =
            item["agent_last_seen_at"]?.takeIf { intValue(it) ?: 0 > 0 }?.let { parseEpochMs(it) }
        return SupportConversation(
            id = id,
            status = status,
            lastActivityAt = lastActivity,
            preview = lastMessageContent,
            latestAgentMessageId = latestAgentMessageId,
            agentMessageIds = agentMessageIds.sorted(),
            agentLastSeenAt = agentLastSeenAt,
        )
    }

    fun intValue(value: JsonValue?): Int? = value?.asIntOrNull()
}
