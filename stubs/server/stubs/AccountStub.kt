// Stands in for the account panel API on www.api-service.example that AgakotiApiClient calls, plus the update manifest and APK download AppUpdater reads.
package stubs

import com.caltevel.nezalab.agakoti.BuildConfig
import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.JsonObject
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer

/**
 * Users, mailed codes (printed to stdout, as a mail catcher would show them), device sessions
 * with a per-user device limit, nodes on loopback ports and the update manifest. A new user has
 * no plan: days and class come only from [addPlan], which the pay stand-in calls for a paid order.
 * Replies use the panel's envelope as the client reads it: the result code under the key "" (1 ok,
 * 0 error, -1 device limit with the device list in "data"), the text under "msg".
 */
object AccountStub : Dispatcher(), PayStub.Accounts {
    private const val DAY_MS = 24 * 60 * 60 * 1000L
    private const val AUTH_ERROR = "登录已过期，立即跳转登录 (session expired, sign in again)"

    private class User(val id: Int, val email: String, var password: String, val name: String, var deviceLimit: Int) {
        var planClass = 0
        var planEndsAt = 0L
    }

    private class Session(val id: Int, val user: User, var token: String, val identifier: String, val name: String, val type: String, val version: String) {
        val lastLogin = System.currentTimeMillis()
        var lastActive = lastLogin
    }

    private class Update(val versionName: String, val versionCode: Int, val whatsNew: String, val forced: Boolean)

    private val random = SecureRandom()
    private val users = LinkedHashMap<String, User>()
    private val sessions = ArrayList<Session>()
    private val codes = HashMap<String, String>()
    private var nextId = 1
    private var update: Update? = null

    /** Node names and their loopback listeners (plain TCP, so latency tests measure real connects). */
    private val nodeNames = listOf("Tokyo 01", "Singapore 02", "Los Angeles 03")
    private val listeners: List<ServerSocket> by lazy {
        nodeNames.map {
            // Each accepted connection is closed at once, so unlike a real VMess node nothing
            // answers the websocket handshake that the links ask for; only the TCP connect itself
            // succeeds.
            ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { socket ->
                thread(isDaemon = true, name = "node $it") { while (true) runCatching { socket.accept().close() } }
            }
        }
    }

    // ---- functions for tests and the start command ----

    /** Creates a user without a plan; returns its id. */
    @Synchronized
    fun seedUser(email: String, password: String, name: String = email.substringBefore('@'), deviceLimit: Int = 2): Int {
        require(email.lowercase() !in users) { "$email exists" }
        return User(nextId++, email.lowercase(), password, name, deviceLimit).also { users[it.email] = it }.id
    }

    /** The last code mailed to [email] (sign-in or sign-up), or null. */
    @Synchronized
    fun lastCode(email: String): String? = codes[email.lowercase()]

    /** Signs [email] in on another device named [deviceName]; returns that session's token. */
    @Synchronized
    fun addSession(email: String, deviceName: String): String =
        openSession(user(email), "seed-${random.nextInt()}", deviceName, "android", BuildConfig.VERSION_NAME).token

    /** Names of the devices [email] is signed in on. */
    @Synchronized
    fun deviceNames(email: String): List<String> = sessions.filter { it.user.email == email.lowercase() }.map { it.name }

    /** Ends the session of [token] on the panel side: its next call gets the auth error. */
    @Synchronized
    fun expireToken(token: String) {
        sessions.removeAll { it.token == token }
    }

    /** The manifest offers this version from now on (default: BuildConfig's own, so no update). */
    @Synchronized
    fun offerUpdate(versionName: String, versionCode: Int, forced: Boolean = false, whatsNew: String = "Faster connects and fixes.") {
        update = Update(versionName, versionCode, whatsNew, forced)
    }

    // ---- the pay stand-in's view of the users ----

    @Synchronized
    override fun userForToken(token: String): PayStub.PayUser? = sessions.firstOrNull { it.token == token }?.user?.let {
        PayStub.PayUser(it.id, it.email, daysLeft(it), planClass(it), it.deviceLimit)
    }

    /** A paid order: [days] more on the plan (from now if it has run out) and its class. */
    @Synchronized
    override fun addPlan(userId: Int, days: Int, planClass: Int) {
        val user = users.values.first { it.id == userId }
        user.planEndsAt = maxOf(user.planEndsAt, System.currentTimeMillis()) + days * DAY_MS
        if (planClass > 0) user.planClass = planClass
    }

    // ---- the panel API ----

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.url
        val body = request.body?.utf8().orEmpty()
        val form = runCatching { Json.parse(body).asObjectOrNull() }.getOrNull() ?: JsonObject(emptyMap())
        val token = (url.queryParameter("access_token") ?: url.queryParameter("token")
            ?: request.headers["Authorization"]?.removePrefix("Bearer ")).orEmpty().trim()
        return when (url.encodedPath) {
            "/api/login" -> login(form)
            "/auth/send_login_code" -> sendCode(form, signUp = false)
            "/api/login_code" -> loginWithCode(form)
            "/api/sendverification" -> sendCode(form, signUp = true)
            "/api/register" -> register(form)
            "/api/devices/stop" -> stopDevice(url.queryParameter("user_id"), url.queryParameter("device_id"))
            "/api/devices" -> authed(token) { session ->
                reply(1, "ok", sessions.filter { it.user == session.user }.map(::deviceJson))
            }
            "/api/logout" -> authed(token) { session -> sessions.remove(session); reply(1, "Signed out") }
            "/api/node" -> authed(token) { session -> nodes(session.user) }
            "/api/user_info" -> authed(token) { session -> json(mapOf("" to 1, "msg" to "ok") + userJson(session.user)) }
            "/app/update.json" -> manifest()
            else -> if (url.encodedPath == apkPath()) apk() else MockResponse.Builder().code(404).body("Not found").build()
        }
    }

    private fun login(form: JsonObject): MockResponse {
        val user = users[form.text("email").lowercase()]
        if (user == null || user.password != form.text("passwd")) return reply(0, "Wrong email or password")
        return signIn(user, form)
    }

    private fun loginWithCode(form: JsonObject): MockResponse {
        val email = form.text("email").lowercase()
        val user = users[email] ?: return reply(0, "No account for this email")
        if (form.text("code").isEmpty() || codes[email] != form.text("code")) return reply(0, "Wrong or expired code")
        codes.remove(email)
        return signIn(user, form)
    }

    private fun signIn(user: User, form: JsonObject): MockResponse {
        val identifier = form.text("identifier")
        val own = sessions.filter { it.user == user }
        val existing = own.firstOrNull { it.identifier == identifier }
        if (existing == null && own.size >= user.deviceLimit) {
            return reply(-1, "Device limit reached: ${own.size} of ${user.deviceLimit} devices are signed in", own.map(::deviceJson))
        }
        existing?.let { sessions.remove(it) }
        val session = openSession(user, identifier, form.text("device_name"), form.text("device"), form.text("app_version"))
        return reply(1, "Signed in", mapOf("token" to session.token) + userJson(user))
    }

    private fun sendCode(form: JsonObject, signUp: Boolean): MockResponse {
        val email = form.text("email").lowercase()
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) return reply(0, "Invalid email address")
        if (signUp && email in users) return reply(0, "This email is already registered")
        if (!signUp && email !in users) return reply(0, "No account for this email")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code
        println("[account stand-in] ${if (signUp) "sign-up" else "sign-in"} code for $email: $code")
        return reply(1, "Code sent")
    }

    private fun register(form: JsonObject): MockResponse {
        val email = form.text("email").lowercase()
        val password = form.text("passwd")
        return when {
            email in users -> reply(0, "This email is already registered")
            form.text("emailcode").isEmpty() || codes[email] != form.text("emailcode") -> reply(0, "Wrong or expired code")
            password.length < 8 -> reply(0, "Password must be at least 8 characters")
            password != form.text("repasswd") -> reply(0, "Passwords do not match")
            else -> {
                codes.remove(email)
                seedUser(email, password, form.text("name").ifEmpty { email.substringBefore('@') })
                reply(1, "Account created")
            }
        }
    }

    private fun stopDevice(userId: String?, deviceId: String?): MockResponse {
        val session = sessions.firstOrNull { it.user.id.toString() == userId && it.id.toString() == deviceId }
            ?: return reply(0, "No such device")
        sessions.remove(session)
        return reply(1, "Device stopped")
    }

    private fun nodes(user: User): MockResponse {
        val links = nodeNames.zip(listeners.map { it.localPort }).map { (name, port) ->
            val node = mapOf(
                "v" to "2", "ps" to name, "add" to "127.0.0.1", "port" to port,
                "id" to UUID.nameUUIDFromBytes("user-${user.id}".toByteArray()).toString(),
                "aid" to 0, "scy" to "auto", "net" to "ws", "type" to "none", "path" to "/ws", "tls" to "",
            )
            "vmess://" + Base64.getEncoder().encodeToString(Json.stringify(node).toByteArray())
        }
        val summary = userJson(user).filterKeys { it != "user_id" && it != "email" && it != "user_name" }
        return reply(1, "ok", mapOf("nodes" to links, "summary" to summary))
    }

    private fun manifest(): MockResponse {
        val offer = currentUpdate()
        return json(
            mapOf(
                "versionName" to offer.versionName, "versionCode" to offer.versionCode,
                "whatsNew" to offer.whatsNew, "forced" to offer.forced,
                "url" to "https://www.api-service.example${apkPath()}", "fallbackBaseUrl" to null,
            ),
        )
    }

    /** A small archive named for the offered version; its size is real so download progress moves. */
    private fun apk(): MockResponse {
        val offer = currentUpdate()
        val bytes = Buffer()
        // Unlike a real APK, this archive has no AndroidManifest.xml and no signature, and its
        // classes.dex is random bytes, so a package installer would reject it.
        ZipOutputStream(bytes.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("version.txt"))
            zip.write("${offer.versionName} (${offer.versionCode})".toByteArray())
            zip.putNextEntry(ZipEntry("classes.dex"))
            zip.write(ByteArray(256 * 1024).also(Random(offer.versionCode.toLong())::nextBytes))
        }
        return MockResponse.Builder().addHeader("Content-Type", "application/vnd.android.package-archive").body(bytes).build()
    }

    private fun currentUpdate() = update ?: Update(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, "", false)

    private fun apkPath() = "/app/agakoti-${currentUpdate().versionName}.apk"

    // ---- state helpers ----

    private fun user(email: String) = users[email.lowercase()] ?: throw IllegalArgumentException("No user $email")

    private fun openSession(user: User, identifier: String, name: String, type: String, version: String): Session {
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        return Session(nextId++, user, token, identifier, name.ifEmpty { "Android" }, type, version).also { sessions += it }
    }

    private fun authed(token: String, block: (Session) -> MockResponse): MockResponse {
        val session = sessions.firstOrNull { it.token == token } ?: return reply(0, AUTH_ERROR)
        session.lastActive = System.currentTimeMillis()
        return block(session)
    }

    private fun daysLeft(user: User): Int =
        ((user.planEndsAt - System.currentTimeMillis() + DAY_MS - 1) / DAY_MS).toInt().coerceAtLeast(0)

    private fun planClass(user: User): Int = if (user.planEndsAt > System.currentTimeMillis()) user.planClass else 0

    private fun userJson(user: User): Map<String, Any?> = linkedMapOf(
        "user_id" to user.id, "email" to user.email, "user_name" to user.name, "money" to "0.00",
        "days" to daysLeft(user),
        "online_devices" to sessions.count { it.user == user }, "allowed_devices" to user.deviceLimit,
    ).apply { if (user.planEndsAt > 0) put("class_expire", date(user.planEndsAt)) }

    private fun deviceJson(session: Session): Map<String, Any?> = mapOf(
        "id" to session.id, "user_id" to session.user.id, "name" to session.name, "type" to session.type,
        "version" to session.version, "last_login" to date(session.lastLogin), "last_active" to date(session.lastActive),
    )

    private fun date(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    private fun JsonObject.text(key: String): String = this[key]?.asStringOrNull().orEmpty()

    private fun reply(code: Int, msg: String, data: Any? = null): MockResponse =
        json(linkedMapOf<String, Any?>("" to code, "msg" to msg).apply { if (data != null) put("data", data) })

    private fun json(body: Map<String, Any?>): MockResponse =
        MockResponse.Builder().addHeader("Content-Type", "application/json; charset=utf-8").body(Json.stringify(body)).build()
}
