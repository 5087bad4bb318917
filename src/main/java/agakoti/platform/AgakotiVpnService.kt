package agakoti.platform

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.IntentCompat
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.JsonObject
import com.caltevel.nezalab.agakoti.core.json.asArrayOrNull
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import com.caltevel.nezalab.agakoti.domain.singbox.SingBoxConfigGenerator
import com.caltevel.nezalab.agakoti.domain.singbox.testedAutoSelection
import com.caltevel.nezalab.agakoti.service.LatencyTester
import engine.PacketEngine
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the tunnel for AgakotiViewModel: takes the generated sing-box config, hands it and the
 * tunnel to the packet engine, keeps the selector's current outbound and answers status queries
 * with VPN_STATUS broadcasts to this app only.
 */
class AgakotiVpnService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val engine = PacketEngine()
    private val latencyTester = LatencyTester()
    private var nodeName: String? = null

    // identityKey -> node name, from the `auto_tag_names` extra.
    private var tagNames: Map<String, String> = emptyMap()

    // Members of the "proxy" selector and the one it currently routes through.
    private var selectorOutbounds: List<String> = emptyList()
    private var selectedOutbound: String? = null

    // Members of the urltest group and their last delays in ms; 0 marks a failed test.
    private var urlTestOutbounds: List<String> = emptyList()
    private var delays: Map<String, Int> = emptyMap()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_VPN, ACTION_RELOAD_VPN -> startTunnel(intent)
            ACTION_STOP_VPN -> shutDown(STATUS_DISCONNECTED, "tunnel stopped")
            ACTION_QUERY_VPN_STATUS -> {
                broadcastStatus(if (engine.running) STATUS_CONNECTED else STATUS_DISCONNECTED)
                // A service started only to answer the query does not stay around.
                if (!engine.running) stopSelf(startId)
            }
            ACTION_SELECT_OUTBOUND -> reply(intent, runCatching { selectOutbound(intent.getStringExtra("outbound_tag")) })
            ACTION_CLOSE_CONNECTIONS -> reply(intent, runCatching { requireRunning(); engine.closeConnections() })
            ACTION_URL_TEST -> scope.launch { reply(intent, runCatching { requireRunning(); urlTest() }) }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Another VPN took over or the user revoked consent: the tunnel is gone.
        shutDown(STATUS_DISCONNECTED, "tunnel revoked")
    }

    override fun onDestroy() {
        scope.cancel()
        runCatching { engine.tunnel?.close() }
        engine.stop()
        super.onDestroy()
    }

    private fun startTunnel(intent: Intent) {
        nodeName = intent.getStringExtra("node_name")
        // Started through startForegroundService, so the notification goes up before any work.
        startForeground(NOTIFICATION_ID, buildNotification())
        runCatching {
            val text = File(intent.getStringExtra("config_path").orEmpty()).readText()
            val config = Json.parse(text).asObjectOrNull() ?: error("config is not a JSON object")
            val outbounds = config["outbounds"]?.asArrayOrNull()?.items.orEmpty().mapNotNull { it.asObjectOrNull() }
            val selector = outbounds.firstOrNull { it["type"]?.asStringOrNull() == "selector" }
                ?: error("config has no selector outbound")
            // A reload keeps the tunnel and hands the engine the new config.
            val tunnel = engine.tunnel ?: establishTunnel()
            engine.start(text, tunnel)
            tagNames = intent.getStringExtra("auto_tag_names").orEmpty().lineSequence()
                .mapNotNull { line -> line.split('\t', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }
                .toMap()
            selectorOutbounds = selector.strings("outbounds")
            selectedOutbound = selector["default"]?.asStringOrNull() ?: selectorOutbounds.firstOrNull()
            urlTestOutbounds = outbounds.firstOrNull { it["type"]?.asStringOrNull() == "urltest" }?.strings("outbounds").orEmpty()
            delays = delays.filterKeys { it in urlTestOutbounds }
        }.onSuccess {
            broadcastStatus(STATUS_CONNECTED, "${intent.action?.substringAfterLast('.')} node=$nodeName outbound=$selectedOutbound")
            // The urltest group measures its members as soon as the engine runs.
            scope.launch { urlTest() }
        }.onFailure { error ->
            shutDown(STATUS_ERROR, "start failed", error.message ?: error.javaClass.simpleName)
        }
    }

    private fun establishTunnel(): ParcelFileDescriptor =
        Builder()
            .setSession(nodeName ?: getString(R.string.app_name))
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addAddress(InetAddress.getByName("fdfe:dcba:9876::1"), 126)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addRoute(InetAddress.getByName("::"), 0)
            .establish()
            // establish() gives null when the app holds no VPN consent.
            ?: error(getString(R.string.vpn_failed_to_start))

    private fun shutDown(status: String, log: String, error: String? = null) {
        scope.coroutineContext.cancelChildren()
        runCatching { engine.tunnel?.close() }
        engine.stop()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        broadcastStatus(status, if (error == null) log else "$log: $error", error)
        stopSelf()
    }

    private fun selectOutbound(tag: String?) {
        requireRunning()
        require(tag != null && tag in selectorOutbounds) { "unknown outbound: $tag" }
        selectedOutbound = tag
        broadcastStatus(STATUS_CONNECTED, "selected outbound $tag")
    }

    private suspend fun urlTest() {
        delays = coroutineScope {
            urlTestOutbounds.map { tag -> async { tag to measure(tag) } }.awaitAll().toMap()
        }
        broadcastStatus(null, "url test: ${delays.count { it.value > 0 }}/${delays.size} reachable")
    }

    // A node's host and port are the first two fields of its identity key.
    private suspend fun measure(tag: String): Int {
        val parts = tag.split('|')
        return latencyTester.test(parts[0], parts.getOrNull(1)?.toIntOrNull() ?: 0) ?: 0
    }

    // The urltest group's pick: the fastest member with a measured delay.
    private fun autoPick(): String? =
        testedAutoSelection(delays.filterValues { it > 0 }.minByOrNull { it.value }?.key, delays).ifEmpty { null }

    private fun broadcastStatus(status: String?, log: String? = null, error: String? = null) {
        val intent = Intent(ACTION_VPN_STATUS).setPackage(packageName)
            .putExtra("status", status)
            .putExtra("error", error)
            .putExtra("log", log)
        if (engine.running) {
            val autoPick = autoPick()
            val activeTag = if (selectedOutbound == SingBoxConfigGenerator.AUTO_SELECT_TAG) {
                autoPick ?: urlTestOutbounds.firstOrNull()
            } else {
                selectedOutbound
            }
            intent.putExtra("active_node_name", tagNames[activeTag] ?: nodeName)
                .putExtra("selected_tag", autoPick)
                .putExtra("latency_snapshot", delays.entries.joinToString("\n") { "${it.key}\t${it.value}" })
        }
        sendBroadcast(intent)
    }

    private fun reply(intent: Intent, result: Result<Unit>) {
        val receiver = IntentCompat.getParcelableExtra(intent, "result_receiver", ResultReceiver::class.java) ?: return
        result.onSuccess {
            receiver.send(Activity.RESULT_OK, Bundle().apply { putString(EXTRA_STATUS, STATUS_OK) })
        }.onFailure { error ->
            receiver.send(Activity.RESULT_CANCELED, Bundle().apply { putString(EXTRA_ERROR_MESSAGE, error.message) })
        }
    }

    private fun requireRunning() = check(engine.running) { "VPN is not running" }

    private fun buildNotification(): Notification {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.app_name))
                .build(),
        )
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_verified_user)
            .setContentTitle(getString(R.string.connected))
            .setContentText(nodeName)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    private fun JsonObject.strings(key: String): List<String> =
        this[key]?.asArrayOrNull()?.items.orEmpty().mapNotNull { it.asStringOrNull() }

    companion object {
        const val EXTRA_STATUS = "status"
        const val STATUS_OK = "ok"
        const val EXTRA_ERROR_MESSAGE = "error"

        private const val ACTION_START_VPN = "com.caltevel.nezalab.agakoti.action.START_VPN"
        private const val ACTION_RELOAD_VPN = "com.caltevel.nezalab.agakoti.action.RELOAD_VPN"
        private const val ACTION_STOP_VPN = "com.caltevel.nezalab.agakoti.action.STOP_VPN"
        private const val ACTION_QUERY_VPN_STATUS = "com.caltevel.nezalab.agakoti.action.QUERY_VPN_STATUS"
        private const val ACTION_SELECT_OUTBOUND = "com.caltevel.nezalab.agakoti.action.SELECT_OUTBOUND"
        private const val ACTION_CLOSE_CONNECTIONS = "com.caltevel.nezalab.agakoti.action.CLOSE_CONNECTIONS"
        private const val ACTION_URL_TEST = "com.caltevel.nezalab.agakoti.action.URL_TEST"
        private const val ACTION_VPN_STATUS = "com.caltevel.nezalab.agakoti.action.VPN_STATUS"
        private const val STATUS_CONNECTED = "connected"
        private const val STATUS_DISCONNECTED = "disconnected"
        private const val STATUS_ERROR = "error"
        private const val NOTIFICATION_CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
    }
}
