/*
 * Wraps the service's HTTP endpoints for sign-in, sign-up, devices, user info and node lists. Each
 * public call builds a JSON body and query map and sends it through postJson or requestRaw. Those
 * go through executeWithFailover, which tries baseUrl and then, after a transport failure, one
 * fallback host. Responses are checked by requireSuccess or requireLoginSuccess, then read by
 * lenient parsers that try many key spellings and nested objects. The only state is the
 * constructor values; errors surface as AgakotiApiException, AgakotiTransportException or
 * AgakotiMaxDevicesException.
 */
package com.caltevel.nezalab.agakoti.data.api

import android.util.Log
import com.caltevel.nezalab.agakoti.core.AppVersion
import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.JsonObject
import com.caltevel.nezalab.agakoti.core.json.JsonValue
import com.caltevel.nezalab.agakoti.core.json.asArrayOrNull
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import com.caltevel.nezalab.agakoti.domain.model.DeviceSession
import com.caltevel.nezalab.agakoti.domain.model.LoginResult
import com.caltevel.nezalab.agakoti.domain.model.MaxDevicesState
import com.caltevel.nezalab.agakoti.domain.model.NodeResponse
import com.caltevel.nezalab.agakoti.domain.model.NodeSummary
import com.caltevel.nezalab.agakoti.domain.model.UserInfo
import com.caltevel.nezalab.agakoti.domain.model.VmessNode
import com.caltevel.nezalab.agakoti.domain.model.firstInt
import com.caltevel.nezalab.agakoti.domain.model.firstLong
import com.caltevel.nezalab.agakoti.domain.model.firstString
import com.caltevel.nezalab.agakoti.domain.subscription.SubscriptionParser
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every request goes to baseUrl first. fallbackBaseUrlProvider is consulted only after a transport
 * failure, and its default returns null, so by default no second host is tried.
 */
class AgakotiApiClient(
    private val baseUrl: String = "https://www.api-service.example",
    private val client: OkHttpClient = defaultClient(),
    private val subscriptionParser: SubscriptionParser = SubscriptionParser(),
    private val fallbackBaseUrlProvider: suspend () -> String? = { null },
) {
    private companion object {
        const val TAG = "AgakotiApi"

        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * candidateContainers follows these keys in this order, so the order decides which nested
         * object is searched first.
         */
        val NESTED_OBJECT_KEYS = listOf("data", "summary", "user", "userinfo", "userInfo", "user_info", "profile", "result")
        val USER_FIELD_KEYS = listOf("userId", "user_id", "", "email", "mail", "user_email", "user_name", "username", "name")

        /**
         * These gateway statuses count as transport failures, not API errors, so
         * executeWithFailover may retry them on the fallback host.
         */
        val GATEWAY_ERROR_CODES = setOf(502, 503, 504)
        /**
         * parseDate tries these patterns in order. SimpleDateFormat.parse accepts a matching
         * prefix and ignores trailing text. So the pattern with an offset must precede the one
         * without, or the offset would be dropped, and date-times must precede the bare date, or a
         * timestamp would read as midnight.
         */
        val ISO_8601_FORMATS = listOf("", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")

        const val MILLIS_PER_DAY = 24 * 60 * 60 * 1000L

        /**
         * A connect or read timeout surfaces as an IOException, which executeWithFailover treats
         * as a transport failure.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    suspend fun login(email: String, password: String, devicePayload: Map<String, Any?>): LoginResult {
        // With map +, right-hand keys win, so email and passwd replace any same keys already in
        // devicePayload.
        val payload = devicePayload + mapOf("email" to email, "passwd" to password)
        val root = postJson(path = "/api/login", body = payload, query = mapOf("lang" to ""))
        // This runs before the token is read, so a device-limit reply raises
        // AgakotiMaxDevicesException rather than a missing-token error.
        requireLoginSuccess(root, "Login failed")

        // The token and user fields may sit under "data" or at top level. A "data" that is not an
        // object falls back to the root.
        val data = root["data"]?.asObjectOrNull() ?: root
        val accessToken = data.firstString("token", "access_token")
            ?: throw AgakotiApiException("Login succeeded but token is missing")
        // userInfo is null when no user identity key is found anywhere, yet the login still
        // succeeds on the token alone.
        return LoginResult(token = accessToken, userInfo = parseUserInfo(data))
    }

    suspend fun sendLoginCode(email: String) {
        val root = postJson(
            path = "/auth/send_login_code",
            body = mapOf("email" to email),
            query = mapOf("lang" to ""),
        )
        // The outcome is either success or an exception that carries the server's msg when
        // present.
        requireSuccess(root, "Failed to send verification code")
    }

    suspend fun loginWithCode(
        email: String,
        code: String,
        devicePayload: Map<String, Any?>,
    ): LoginResult {
        // Same merge rule as login: the listed keys override devicePayload entries with the same
        // names.
        val payload = devicePayload + mapOf("email" to email, "code" to code, "env" to "dev", "" to true)
        val root = postJson(path = "/api/login_code", body = payload, query = mapOf("lang" to ""))
        requireLoginSuccess(root, "Login failed")

        // Token and user lookup match login exactly, including the device-limit handling above.
        val data = root["data"]?.asObjectOrNull() ?: root
        val accessToken = data.firstString("token", "access_token")
            ?: throw AgakotiApiException("Login succeeded but token is missing")
        return LoginResult(token = accessToken, userInfo = parseUserInfo(data))
    }

    suspend fun sendSignUpCode(email: String) {
        val root = postJson(
            path = "/api/sendverification",
            body = mapOf("email" to email),
            query = mapOf("lang" to ""),
        )
        requireSuccess(root, "Failed to send verification code")
    }

    suspend fun register(
        name: String,
        email: String,
        password: String,
        code: String,
    ) {
        // The password goes out twice, as passwd and repasswd. The code parameter travels as
        // emailcode, because the "code" key carries a fixed value.
        val root = postJson(
            path = "/api/register",
            body = mapOf(
                "name" to name,
                "email" to email,
                "passwd" to password,
                "repasswd" to password,
                "emailcode" to code,
                "code" to "welcome",
            ),
            query = mapOf("lang" to ""),
        )
        requireSuccess(root, "Failed to sign up")
    }

    suspend fun stopDevice(device: DeviceSession) {
        // No bearer token is sent. The device is identified only by the user and device ids from
        // the DeviceSession, both placed in the query.
        val root = postJson(
            path = "/api/devices/stop",
            body = emptyMap(),
            query = mapOf(
                "user_id" to device.userId.toString(),
                "device_id" to device.id.toString(),
            ),
        )
        requireSuccess(root, "Failed to stop device")
    }

    suspend fun fetchDevices(accessToken: String): List<DeviceSession> {
        // A blank token throws before any request is made. The trimmed token is sent in the query
        // under two names and as a bearer header.
        val token = accessToken.trim()
        if (token.isBlank()) throw AgakotiApiException("Missing access token")

        val query = mapOf("access_token" to token, "token" to token)
        // OkHttp requires a body on POST, so an empty JSON object is sent.
        val emptyBody = Json.stringify(emptyMap<String, Any?>()).toRequestBody(JSON_MEDIA_TYPE)

        // Any failure of the POST attempt is swallowed and the same query is retried with GET.
        // That covers network errors, bad statuses, an expired-token page or an unsuccessful code,
        // so only the GET's error reaches the caller.
        val postResult = runCatching {
            val raw = requestRaw(method = "POST", path = "/api/devices", query = query, body = emptyBody, bearerToken = token)
            parseDevicesResponse(raw)
        }.getOrNull()

        if (postResult != null) return postResult

        val raw = requestRaw(method = "GET", path = "/api/devices", query = query, body = null, bearerToken = token)
        return parseDevicesResponse(raw)
    }

    suspend fun logout(accessToken: String) {
        val token = accessToken.trim()
        // With no token there is nothing to end, so the call returns without a request.
        if (token.isBlank()) return
        val root = postJson(path = "/api/logout", body = emptyMap(), query = mapOf("access_token" to token), bearerToken = token)
        requireSuccess(root, "Failed to log out")
    }

    suspend fun fetchNodes(accessToken: String): NodeResponse {
        // The token is used as given, without trim or blank check. buildRequest trims it only for
        // the Authorization header, while the query copies keep any whitespace.
        val root = postJson(
            path = "/api/node",
            body = emptyMap(),
            query = mapOf("access_token" to accessToken, "token" to accessToken, "mode" to "link", "type" to "", "withsummary" to "1", "app_version" to AppVersion.marketing),
            bearerToken = accessToken,
        )
        requireSuccess(root, "Failed to fetch nodes")

        val data = root["data"]
        // Dispatch follows the shape of data. A string is subscription text, an array is a list of
        // node entries, and an object is searched for node and summary fields. Any other shape
        // returns an empty response straight out of the function and skips the logging below.
        val result = when {
            data == null -> NodeResponse(emptyList())
            data.asStringOrNull() != null -> NodeResponse(subscriptionParser.parseVmessText(data.asStringOrNull().orEmpty()))
            data.asArrayOrNull() != null -> NodeResponse(parseNodeArray(data.asArrayOrNull()?.items ?: emptyList()))
            else -> parseNodeResponseObject(data.asObjectOrNull() ?: return NodeResponse(emptyList()))
        }
        // Logging only; the result is returned unchanged.
        logInfo("fetchNodes parsed ${result.nodes.size} nodes (summary=${result.summary != null})")
        if (result.nodes.isEmpty()) {
            logWarn("fetchNodes returned 0 nodes; raw data shape=${data?.javaClass?.simpleName}")
        }
        return result
    }

    suspend fun fetchUserInfo(accessToken: String): UserInfo? {
        val token = accessToken.trim()
        // A blank token yields null without a request. parseUserInfo gets the root, and
        // candidateContainers reaches "data" and other nested objects itself.
        if (token.isBlank()) return null

        val root = postJson(path = "/api/user_info", body = emptyMap(), query = mapOf("access_token" to token, "token" to token), bearerToken = token)
        requireSuccess(root, "Failed to fetch user info")
        return parseUserInfo(root)
    }

    // Serializes the map with Json.stringify and sends it as a JSON POST body.
    private suspend fun postJson(
        path: String,
        body: Map<String, Any?>,
        query: Map<String, String> = emptyMap(),
        bearerToken: String? = null,
    ): JsonObject = requestJson("POST", path, query, Json.stringify(body).toRequestBody(JSON_MEDIA_TYPE), bearerToken)

    private suspend fun getJson(
        path: String,
        query: Map<String, String> = emptyMap(),
        bearerToken: String? = null,
    ): JsonObject = requestJson("GET", path, query, null, bearerToken)

    private suspend fun requestJson(method: String, path: String, query: Map<String, String>, body: RequestBody?, bearerToken: String? = null): JsonObject =
        withContext(Dispatchers.IO) {
            executeWithFailover { base ->
                val call = buildRequest(base, method, path, query, body, bearerToken)
                call.execute().use { response ->
                    val responseBody = response.body.string()
                    if (!response.isSuccessful) throwHttp(response.code, response.message)
                    // A 2xx reply that is not a JSON object is an API error, not a transport one,
                    // so it never triggers failover.
                    Json.parse(responseBody).asObjectOrNull() ?: throw AgakotiApiException("Response is not a JSON object")
                }
            }
        }

    // Unlike requestJson, any status except the gateway codes is returned with its body.
    // parseDevicesResponse then decides what a non-2xx reply means.
    private suspend fun requestRaw(method: String, path: String, query: Map<String, String>, body: RequestBody?, bearerToken: String? = null): RawResponse =
        withContext(Dispatchers.IO) {
            executeWithFailover { base ->
                val call = buildRequest(base, method, path, query, body, bearerToken)
                call.execute().use { response ->
                    if (response.code in GATEWAY_ERROR_CODES) {
                        throw AgakotiTransportException("HTTP ${response.code}")
                    }
                    RawResponse(body = response.body.string(), statusCode = response.code)
                }
            }
        }

    // Content-Type is set on every request, GET included. Authorization is added only for a
    // non-blank token. OkHttp's method() throws if a body is missing for POST or present for GET.
    private fun buildRequest(base: String, method: String, path: String, query: Map<String, String>, body: RequestBody?, bearerToken: String?) =
        client.newCall(Request.Builder()
            .url(buildUrl(base, path, query))
            .method(method, body)
            .header("Content-Type", "application/json")
            .apply { if (!bearerToken.isNullOrBlank()) header("Authorization", "Bearer ${bearerToken.trim()}") }
            .build())

    // This makes at most two attempts: the primary, then one fallback. Only IOException and
    // AgakotiTransportException lead to a retry. Rejections such as a wrong password are rethrown
    // at once and never repeated on another host. A second failure propagates unchanged.
    private suspend fun <T> executeWithFailover(block: (String) -> T): T {
        val primary = baseUrl.trimEnd(*charArrayOf())
        return try {
            block(primary)
        } catch (error: Exception) {
            if (error !is IOException && error !is AgakotiTransportException) throw error
            // The provider is called only after a failure, and anything it throws is ignored so
            // that the original error is reported.
            val fallback = runCatching { fallbackBaseUrlProvider() }.getOrNull()?.trim()?.trimEnd(*charArrayOf())
            // A missing, blank or identical fallback would just repeat the failed attempt, so the
            // first error is rethrown.
            if (fallback.isNullOrBlank() || fallback == primary) throw error
            block(fallback)
        }
    }

    // For example, 503 becomes AgakotiTransportException and may fail over, while 401 becomes
    // AgakotiApiException and does not.
    private fun throwHttp(code: Int, message: String?): Nothing {
        if (code in GATEWAY_ERROR_CODES) {
            throw AgakotiTransportException("HTTP $code: $message")
        }
        throw AgakotiApiException("HTTP $code: $message")
    }

    private fun parseDevicesResponse(raw: RawResponse): List<DeviceSession> {
        val trimmed = raw.body.trim()
        val lowercase = trimmed.lowercase()

        // HTML 页面或 “access is not correct” 文本视为 token 已过期。
        if (lowercase.startsWith("<!doctype") || lowercase.startsWith("<html") || lowercase.contains("access is not correct")) {
            throw AgakotiApiException("access token expired")
        }

        // Gateway statuses were already thrown in requestRaw; any other non-2xx status ends here.
        if (raw.statusCode !in 200..299) throw AgakotiApiException("HTTP ${raw.statusCode}")

        val root = Json.parse(trimmed).asObjectOrNull() ?: throw AgakotiApiException("Response is not a JSON object")
        requireSuccess(root, "Failed to load devices")
        return parseDeviceList(root["data"])
    }

    // Accepted shapes are a top-level array, an object whose "devices" key is an array or object,
    // or an object keyed by device. Array items that are not objects are dropped.
    private fun parseDeviceList(data: JsonValue?): List<DeviceSession> {
        if (data == null) return emptyList()

        data.asArrayOrNull()?.let { array ->
            return array.items.mapNotNull { item ->
                item.asObjectOrNull()?.let { DeviceSession.fromJson(it) }
            }
        }

        // If "devices" is present but is neither an array nor an object, the whole data object is
        // read as a keyed dictionary.
        val obj = data.asObjectOrNull() ?: return emptyList()
        obj["devices"]?.let { value ->
            value.asArrayOrNull()?.let { array ->
                return array.items.mapNotNull { item ->
                    item.asObjectOrNull()?.let { DeviceSession.fromJson(it) }
                }
            }
            value.asObjectOrNull()?.let { return parseDeviceDict(it) }
        }

        return parseDeviceDict(obj)
    }

    private fun parseDeviceDict(obj: JsonObject): List<DeviceSession> {
        // Numeric keys sort first by value, then the rest alphabetically. For example, "10", "2",
        // "a" becomes "2", "10", "a", and "02" precedes "2" because numeric ties fall back to
        // string order.
        return obj.entries.toSortedMap(
            compareBy<String> { it.toIntOrNull() == null }.thenBy { it.toIntOrNull() ?: 0 }.thenBy { it },
        ).mapNotNull { (key, value) ->
            value.asObjectOrNull()?.let { DeviceSession.fromJson(it, key.toIntOrNull()) }
        }
    }

    // The path gets a leading slash if it lacks one. Keys and values are form-encoded in map
    // iteration order. For example, {"a b": "x&y"} becomes "?a+b=x%26y".
    private fun buildUrl(base: String, path: String, query: Map<String, String>): String {
        val normalizedBase = base.trimEnd(*charArrayOf())
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        if (query.isEmpty()) return normalizedBase + normalizedPath
        val queryString = query.entries.joinToString("&", prefix = "?") { (key, value) ->
            "${key.urlEncode()}=${value.urlEncode()}"
        }
        return normalizedBase + normalizedPath + queryString
    }

    private fun requireSuccess(root: JsonObject, fallback: String) {
        val code = root.firstInt("")
        // Any value other than 1, including no code at all, fails with the server's msg or the
        // given fallback text.
        if (code != 1) {
            throw AgakotiApiException(root.firstString("msg") ?: fallback)
        }
    }

    // Code 1 passes. Code -1 means the device limit was reached, and the sessions listed in the
    // "data" array are attached so the caller can offer to stop one. Any other code is a plain API
    // error.
    private fun requireLoginSuccess(root: JsonObject, fallback: String) {
        val code = root.firstInt("")
        if (code == 1) return
        val message = root.firstString("msg") ?: fallback
        if (code != -1) throw AgakotiApiException(message)
        val devices = root["data"]?.asArrayOrNull()?.items
            ?.mapNotNull { item -> item.asObjectOrNull()?.let { DeviceSession.fromJson(it) } }
            .orEmpty()
        throw AgakotiMaxDevicesException(MaxDevicesState(message = message, devices = devices))
    }

    private fun parseNodeResponseObject(obj: JsonObject): NodeResponse {
        // firstValue stops at the first key present even if its value is neither string nor array.
        // For example, {"nodes": {}, "list": [..]} yields no nodes.
        val nodeValue = firstValue(obj, "nodes", "node", "servers", "server_list", "serverList", "list", "links", "link")
        val nodes = when {
            nodeValue?.asStringOrNull() != null -> subscriptionParser.parseVmessText(nodeValue.asStringOrNull().orEmpty())
            nodeValue?.asArrayOrNull() != null -> parseNodeArray(nodeValue.asArrayOrNull()?.items ?: emptyList())
            else -> emptyList()
        }
        // 摘要字段可能在顶层，也可能在嵌套的 summary/user/profile 等对象里；
        // 优先使用嵌套对象的值，缺失的字段由顶层补上。
        val rootSummary = parseNodeSummary(obj).takeIf { hasValue(it) }
        // firstObject skips keys whose values are not objects. hasValue discards all-empty
        // summaries, so an empty nested object cannot hide top-level values.
        val nestedSummary = firstObject(obj, "summary", "user", "userinfo", "userInfo", "user_info", "profile", "result")
            ?.let(::parseNodeSummary)
            ?.takeIf { hasValue(it) }
        val summary = nestedSummary?.let { mergeMissing(it, rootSummary) } ?: rootSummary
        return NodeResponse(nodes = nodes, summary = summary)
    }

    // String items are parsed as vmess lines and object items as vmess JSON. Entries that fail to
    // parse are dropped before duplicates are removed.
    private fun parseNodeArray(items: List<JsonValue>): List<VmessNode> {
        return items.mapNotNull { item ->
            item.asStringOrNull()?.let(subscriptionParser::parseVmessLine)
                ?: item.asObjectOrNull()?.let(VmessNode.Companion::fromVmessJson)
        }.let(subscriptionParser::deduplicate)
    }

    private fun parseUserInfo(obj: JsonObject): UserInfo? {
        val containers = candidateContainers(obj)

        // The result is null unless some container holds at least one identity key, which keeps
        // unrelated replies from producing an empty UserInfo.
        if (containers.none { container ->
                USER_FIELD_KEYS.any { key -> container[key] != null }
            }) {
            return null
        }

        val classDateEpoch = containers.firstEpochMillis("class_expire", "classDate", "expiryDate")
        // An explicit "days" value wins. Otherwise days are derived from the expiry date when one
        // parses.
        val days = containers.firstInt("days") ?: classDateEpoch?.daysUntil()

        // Each field is searched across containers in order, root first. So a top-level value
        // beats a nested one with the same key.
        return UserInfo(
            userId = containers.firstInt("userId", "user_id", ""),
            name = containers.firstString(
                "user_name", "fullname", "userName", "username",
                "nickname", "display_name", "displayName", "name",
            ),
            email = containers.firstString("email", "mail", "user_email"),
            money = containers.firstString("money", "balance"),
            days = days,
            classDateEpochMillis = classDateEpoch,
            onlineDevices = containers.firstInt("online_devices", "onlineDevices"),
            allowedDevices = containers.firstInt("allowed_devices", "allowedDevices"),
        )
    }

    private fun parseNodeSummary(obj: JsonObject): NodeSummary {
        val classDateEpoch = obj.firstEpochMillis("class_expire", "classDate", "expiryDate")
        // "class_expire" is read twice: as a number for days here, and as a date string above. A
        // numeric value among these keys takes precedence over the date-derived count.
        val days = obj.firstInt("days", "class_expire", "expire_in", "expire_at", "expired_at", "expiration", "expire") ?: classDateEpoch?.daysUntil()

        return NodeSummary(
            days = days,
            onlineDevices = obj.firstInt("online_devices", "onlineDevices", "online_device", "device_online", "online_count", "online"),
            allowedDevices = obj.firstInt("allowed_devices", "allowedDevices", "allowed_device", "device_limit", "device_total", "total_devices", "max_devices"),
            money = obj.firstString("money", "balance"),
            usedUploadBytes = obj.firstLong("usedUploadBytes", "", "", "upload", "upload_bytes", "uploaded", "upload_traffic"),
            usedDownloadBytes = obj.firstLong("usedDownloadBytes", "", "down", "download", "download_bytes", "downloaded", "download_traffic"),
            usedTotalBytes = obj.firstLong("usedTotalBytes", "used_total", "used_traffic"),
            transferEnableBytes = obj.firstLong("transferEnableBytes", "transfer_enable", "transferEnable", "total_traffic", "total", "transfer"),
            remainingBytes = obj.firstLong("remainingBytes", "remaining_traffic", "remaining", "left_traffic"),
            classDateEpochMillis = classDateEpoch,
        )
    }

    // This is a breadth-first walk over NESTED_OBJECT_KEYS, root first. Objects down to three
    // levels below the root are collected, but objects at the third level are not expanded
    // further. Nothing is deduplicated.
    private fun candidateContainers(root: JsonObject): List<JsonObject> {
        val containers = mutableListOf(root)
        val pending = ArrayDeque(listOf(root to 0))

        while (pending.isNotEmpty()) {
            val (obj, depth) = pending.removeFirst()
            if (depth >= 3) continue

            for (key in NESTED_OBJECT_KEYS) {
                val nested = obj[key]?.asObjectOrNull() ?: continue
                containers += nested
                pending += nested to depth + 1
            }
        }

        return containers
    }

    private fun firstValue(obj: JsonObject, vararg keys: String): JsonValue? {
        for (key in keys) {
            obj[key]?.let { return it }
        }
        return null
    }

    private fun firstObject(obj: JsonObject, vararg keys: String): JsonObject? {
        for (key in keys) {
            val value = obj[key] ?: continue
            value.asObjectOrNull()?.let { return it }
        }
        return null
    }

    // The first container holding any of the keys wins. Within a container, key order decides, as
    // in the JsonObject overload.
    private fun List<JsonObject>.firstString(vararg keys: String): String? {
        for (container in this) {
            container.firstString(*keys)?.let { return it }
        }
        return null
    }

    private fun List<JsonObject>.firstInt(vararg keys: String): Int? {
        for (container in this) {
            container.firstInt(*keys)?.let { return it }
        }
        return null
    }

    private fun List<JsonObject>.firstEpochMillis(vararg keys: String): Long? {
        for (container in this) {
            container.firstEpochMillis(*keys)?.let { return it }
        }
        return null
    }

    // Only string values are considered. A value that fails to parse moves the search on to the
    // next key rather than ending it.
    private fun JsonObject.firstEpochMillis(vararg keys: String): Long? {
        for (key in keys) {
            val raw = this[key]?.asStringOrNull() ?: continue
            parseDate(raw)?.time?.let { return it }
        }
        return null
    }

    // Blank input returns null before any pattern is tried. The first pattern that parses wins,
    // and parse failures are swallowed.
    private fun parseDate(value: String): Date? {
        val text = value.trim()
        if (text.isEmpty()) return null

        for (pattern in ISO_8601_FORMATS) {
            runCatching { isoFormatter(pattern).parse(text) }
                .getOrNull()
                ?.let { return it }
        }
        return null
    }

    // A fresh formatter per attempt avoids sharing SimpleDateFormat's mutable state across IO
    // threads. Non-lenient parsing rejects out-of-range fields such as month 13. Patterns without
    // an offset are read as UTC.
    private fun isoFormatter(pattern: String): SimpleDateFormat {
        return SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }
    }

    // This rounds up and clamps at zero. For example, an expiry 36 hours ahead gives 1.5, which
    // becomes 2. An expiry 5 hours ahead gives 1, and any past time gives 0.
    private fun Long.daysUntil(): Int {
        val diffMillis = this - System.currentTimeMillis()
        val days = ceil(diffMillis.toDouble() / MILLIS_PER_DAY.toDouble()).toInt()
        return max(0, days)
    }

    // True when at least one field is set. Callers use it to treat an all-null summary as absent.
    private fun hasValue(summary: NodeSummary): Boolean {
        return summary.days != null ||
            summary.onlineDevices != null ||
            summary.allowedDevices != null ||
            summary.money != null ||
            summary.usedUploadBytes != null ||
            summary.usedDownloadBytes != null ||
            summary.usedTotalBytes != null ||
            summary.transferEnableBytes != null ||
            summary.remainingBytes != null ||
            summary.classDateEpochMillis != null
    }

    // 只用 fallback 补上 summary 中为空的字段，已有的值保持不变。
    private fun mergeMissing(summary: NodeSummary, fallback: NodeSummary?): NodeSummary {
        // With no fallback, the nested summary is returned unchanged.
        if (fallback == null) return summary
        return summary.copy(
            days = summary.days ?: fallback.days,
            onlineDevices = summary.onlineDevices ?: fallback.onlineDevices,
            allowedDevices = summary.allowedDevices ?: fallback.allowedDevices,
            money = summary.money ?: fallback.money,
            usedUploadBytes = summary.usedUploadBytes ?: fallback.usedUploadBytes,
            usedDownloadBytes = summary.usedDownloadBytes ?: fallback.usedDownloadBytes,
            usedTotalBytes = summary.usedTotalBytes ?: fallback.usedTotalBytes,
            transferEnableBytes = summary.transferEnableBytes ?: fallback.transferEnableBytes,
            remainingBytes = summary.remainingBytes ?: fallback.remainingBytes,
            classDateEpochMillis = summary.classDateEpochMillis ?: fallback.classDateEpochMillis,
        )
    }

    // This uses form encoding, so a space becomes "+" rather than "%20".
    private fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

    // On a plain JVM the stub android.util.Log throws. runCatching keeps logging from failing an
    // otherwise successful call.
    private fun logInfo(message: String) {
        runCatching { Log.i(TAG, message) }
    }

    private fun logWarn(message: String) {
        runCatching { Log.w(TAG, message) }
    }
}
