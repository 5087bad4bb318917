/*
 * Keeps the latest node list and account summary as one JSON string in a private SharedPreferences
 * file, together with the time it was saved. save writes each node under vmess-style field names
 * so that load can rebuild it with VmessNode.fromVmessJson and then drop duplicates through
 * SubscriptionParser. load returns null when the entry is older than a day (unless ignoreTtl is
 * set), missing, unparsable or has no usable nodes.
 */
package com.caltevel.nezalab.agakoti.data.local

import android.content.Context
import android.content.SharedPreferences

import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.asArrayOrNull
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import com.caltevel.nezalab.agakoti.domain.model.NodeResponse
import com.caltevel.nezalab.agakoti.domain.model.NodeSummary
import com.caltevel.nezalab.agakoti.domain.model.VmessNode
import com.caltevel.nezalab.agakoti.domain.subscription.SubscriptionParser

class NodeCacheStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("agakoti_node_cache", Context.MODE_PRIVATE)
    private val parser = SubscriptionParser()

    fun load(ignoreTtl: Boolean = false): NodeResponse? {
        val timestamp = prefs.getLong(KEY_TIMESTAMP, 0L)
        // A timestamp of 0 means nothing was ever saved; for example, an entry saved 25 hours ago
        // exceeds the 86,400,000 ms limit and yields null unless ignoreTtl is true.
        if (!ignoreTtl && (timestamp <= 0L || System.currentTimeMillis() - timestamp > CACHE_TTL_MILLIS)) return null
        val payload = prefs.getString(KEY_PAYLOAD, null) ?: return null
        // Malformed JSON is caught and treated as an absent cache instead of throwing.
        val root = runCatching { Json.parse(payload).asObjectOrNull() }.getOrNull() ?: return null
        // Array items that are not objects, or that fromVmessJson turns into null, are skipped
        // before deduplication.
        val nodes = root["nodes"]
            ?.asArrayOrNull()
            ?.items
            .orEmpty()
            .mapNotNull { value -> value.asObjectOrNull()?.let { VmessNode.fromVmessJson(it) } }
            .let(parser::deduplicate)
        // A cache with no usable nodes counts as missing, so callers never get an empty response.
        if (nodes.isEmpty()) return null
        val summary = root["summary"]?.asObjectOrNull()?.let { summary ->
            NodeSummary(
                days = summary["days"]?.asStringOrNull()?.toIntOrNull(),
                onlineDevices = summary["online_devices"]?.asStringOrNull()?.toIntOrNull(),
                allowedDevices = summary["allowed_devices"]?.asStringOrNull()?.toIntOrNull(),
                money = summary["money"]?.asStringOrNull(),
            )
        }
        return NodeResponse(nodes = nodes, summary = summary)
    }

    fun save(response: NodeResponse) {
        // An empty response is ignored, so the previously cached nodes stay in place.
        if (response.nodes.isEmpty()) return
        val nodes = response.nodes.map { node ->
            mapOf(
                "ps" to node.name,
                "add" to node.host,
                "port" to node.port,
                "id" to node.uuid,
                "aid" to node.alterId,
                "scy" to node.cipher,
                "tls" to if (node.tls) "tls" else "",
                "net" to node.network.wireValue,
                "path" to (node.rawPath ?: node.path.orEmpty()),
                "sni" to (node.serverName.orEmpty()),
                "host" to (node.transportHost.orEmpty()),
            )
        }
        val summary = response.summary
        // Timestamp and payload go into one editor, so both are applied together in the
        // background.
        prefs.edit()
            .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
            .putString(
                KEY_PAYLOAD,
                Json.stringify(
                    mapOf(
                        "nodes" to nodes,
                        "summary" to mapOf(
                            "days" to summary?.days,
                            "online_devices" to summary?.onlineDevices,
                            "allowed_devices" to summary?.allowedDevices,
                            "money" to summary?.money,
                        ),
                    ),
                ),
            )
            .apply()
    }

    /**
     * Removes both keys, so the next load returns null even with ignoreTtl.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_TIMESTAMP = "timestamp"
        const val KEY_PAYLOAD = "payload"
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        const val CACHE_TTL_MILLIS = 24 * 60 * 60 * 1000L
    }
}
