package com.caltevel.nezalab.agakoti.data.support

import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.JsonNull
import com.caltevel.nezalab.agakoti.core.json.JsonValue
import com.caltevel.nezalab.agakoti.core.json.asArrayOrNull
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import com.caltevel.nezalab.agakoti.domain.support.SupportContactProfile
import com.caltevel.nezalab.agakoti.domain.support.SupportConversation
import com.caltevel.nezalab.agakoti.domain.support.SupportMessage
import com.caltevel.nezalab.agakoti.domain.support.SupportOutgoingFile
import com.caltevel.nezalab.agakoti.domain.support.SupportParsing
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Client of the Chatwoot public client API (`/public/api/v1/inboxes/{inbox}/contacts/...`) and of
 * its ActionCable socket (`/cable`). A contact is addressed by the `source_id` it got on create.
 */
class SupportService(
    private val baseUrl: String = BASE_URL,
    private val inboxIdentifier: String = INBOX_IDENTIFIER,
    private val client: OkHttpClient = defaultClient(),
) {
    /** What contact creation hands back: the contact's address and its socket token. */
    data class CreatedContact(val sourceId: String, val pubsubToken: String?)

    suspend fun createContact(profile: SupportContactProfile): CreatedContact {
        val contact = request("POST", contactsPath(), jsonBody(contactPayload(profile))).asObjectOrNull()
            ?: throw IOException("Contact response is not an object")
        val sourceId = contact["source_id"]?.asStringOrNull() ?: throw IOException("Contact without source_id")
        return CreatedContact(sourceId, contact["pubsub_token"]?.asStringOrNull())
    }

    suspend fun updateContact(sourceId: String, profile: SupportContactProfile) {
        request("PATCH", contactPath(sourceId), jsonBody(contactPayload(profile)))
    }

    suspend fun listConversations(sourceId: String): List<SupportConversation> =
        request("GET", "${contactPath(sourceId)}/conversations").asArrayOrNull()
            ?.items?.mapNotNull { SupportParsing.conversation(it) }
            ?: emptyList()

    suspend fun createConversation(sourceId: String): Int {
        val created = request("POST", "${contactPath(sourceId)}/conversations", jsonBody(emptyMap<String, Any>()))
        return SupportParsing.conversation(created)?.id ?: throw IOException("Conversation without id")
    }

    /** Conversation detail: its agent last-seen marker and embedded messages. */
    suspend fun getConversation(sourceId: String, conversationId: Int): SupportConversation? =
        SupportParsing.conversation(request("GET", conversationPath(sourceId, conversationId)))

    suspend fun listMessages(sourceId: String, conversationId: Int): List<SupportMessage> =
        SupportParsing.messageArray(request("GET", "${conversationPath(sourceId, conversationId)}/messages"))
            .mapNotNull { SupportParsing.message(it) }

    suspend fun sendMessage(sourceId: String, conversationId: Int, content: String): SupportMessage? =
        SupportParsing.message(
            request("POST", "${conversationPath(sourceId, conversationId)}/messages", jsonBody(mapOf("content" to content))),
        )

    /** One file as multipart `attachments[]`, with the text (maybe empty) as `content`. */
    suspend fun sendAttachment(
        sourceId: String,
        conversationId: Int,
        content: String,
        file: SupportOutgoingFile,
    ): SupportMessage? {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("content", content)
            .addFormDataPart("attachments[]", file.name, File(file.path).asRequestBody(file.mimeType.toMediaTypeOrNull()))
            .build()
        return SupportParsing.message(request("POST", "${conversationPath(sourceId, conversationId)}/messages", body))
    }

    suspend fun markSeen(sourceId: String, conversationId: Int) {
        request("POST", "${conversationPath(sourceId, conversationId)}/update_last_seen", jsonBody(emptyMap<String, Any>()))
    }

    suspend fun submitCsat(sourceId: String, conversationId: Int, messageId: Int, rating: Int, feedback: String) {
        val payload = mapOf(
            "submitted_values" to mapOf(
                "csat_survey_response" to mapOf("rating" to rating, "feedback_message" to feedback),
            ),
        )
        request("PATCH", "${conversationPath(sourceId, conversationId)}/messages/$messageId", jsonBody(payload))
    }

    fun openWebSocket(listener: WebSocketListener): WebSocket =
        client.newWebSocket(Request.Builder().url("$baseUrl/cable").build(), listener)

    /** Saves an attachment's data URL to [target]. */
    suspend fun download(url: String, target: File) = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            target.outputStream().use { response.body.byteStream().copyTo(it) }
        }
    }

    private fun contactPayload(profile: SupportContactProfile): Map<String, Any?> =
        mapOf(
            "identifier" to profile.email,
            "name" to profile.name,
            "email" to profile.email,
            "custom_attributes" to mapOf(
                "user_id" to profile.userId,
                "remaining_days" to profile.remainingDays,
                "devices" to profile.devices,
            ),
        )

    private fun contactsPath() = "/public/api/v1/inboxes/$inboxIdentifier/contacts"

    private fun contactPath(sourceId: String) = "${contactsPath()}/$sourceId"

    private fun conversationPath(sourceId: String, conversationId: Int) =
        "${contactPath(sourceId)}/conversations/$conversationId"

    private fun jsonBody(value: Map<String, Any?>): RequestBody = Json.stringify(value).toRequestBody(JSON_MEDIA_TYPE)

    private suspend fun request(method: String, path: String, body: RequestBody? = null): JsonValue =
        withContext(Dispatchers.IO) {
            val call = client.newCall(Request.Builder().url(baseUrl + path).method(method, body).build())
            call.execute().use { response ->
                val text = response.body.string()
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                if (text.isBlank()) JsonNull else Json.parse(text)
            }
        }

    companion object {
        const val BASE_URL = "https://chatwoot.example"
        private const val INBOX_IDENTIFIER = "app-inbox"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /** Hosts the VPN config routes direct, so support stays reachable whatever the tunnel does. */
        val DIRECT_HOSTS: List<String> = listOf("chatwoot.example")

        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
    }
}
