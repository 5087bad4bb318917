/*
 * Models a VMess proxy node and builds one from a decoded JSON object. fromVmessJson returns null
 * when host, uuid, a port in 1..65535 or a known network is missing, and fills the optional fields
 * from alternative key names. Key=value options embedded in the path, parsed by
 * parseInlineOptions, take precedence for path and transport host. identityKey joins the
 * connection fields into one pipe-separated string that also serves as id.
 */
package com.caltevel.nezalab.agakoti.domain.model

import com.caltevel.nezalab.agakoti.core.json.JsonObject
import com.caltevel.nezalab.agakoti.core.json.asBooleanOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull

data class VmessNode(
    val name: String,
    val host: String,
    val port: Int,
    val uuid: String,
    val alterId: Int,
    val cipher: String = "auto",
    val tls: Boolean = false,
    val network: VmessNetwork = VmessNetwork.Tcp,
    val path: String? = null,
    val rawPath: String? = null,
    val serverName: String? = null,
    val transportHost: String? = null,
) {
    val id: String
        get() = identityKey

    /**
     * Prefers rawPath over path and is re-parsed on every access.
     */
    val inlineOptions: Map<String, String>
        get() = parseInlineOptions(rawPath ?: path)

    /**
     * Name and rawPath are left out, so nodes differing only in those share a key; a blank cipher
     * becomes "auto", so "" and "auto" match.
     */
    val identityKey: String
        get() = listOf(
            host,
            port.toString(),
            uuid,
            alterId.toString(),
            cipher.ifBlank { "auto" },
            if (tls) "tls" else "notls",
            network.wireValue,
            path.orEmpty(),
            serverName.orEmpty(),
            transportHost.orEmpty(),
        ).joinToString("|")

    companion object {
        fun fromVmessJson(json: JsonObject): VmessNode? {
            val host = json.firstString("add", "host") ?: return null
            val uuid = json.firstString("id", "uuid") ?: return null
            // A port of 0 or 70000 rejects the whole node instead of being clamped.
            val port = json.firstInt("port")?.takeIf { it in 1..65535 } ?: return null
            val network = VmessNetwork.from(json.firstString("net", "network")) ?: return null
            val rawPath = json.firstString("path")
            val options = parseInlineOptions(rawPath)
            val tlsValue = json["tls"]
            // "tls" may be given either as the string "tls" or as a boolean
            val tls = tlsValue?.asStringOrNull()?.equals("tls", ignoreCase = true)
                ?: tlsValue?.asBooleanOrNull()
                ?: false

            // For a rawPath of "path=/ws|host=cdn" the node gets path "/ws" and transportHost
            // "cdn"; without options, a host field equal to the server host yields no
            // transportHost, and an alterId outside 0..65535 becomes 0.
            return VmessNode(
                name = json.firstString("ps", "name").orEmpty(),
                host = host,
                port = port,
                uuid = uuid,
                alterId = json.firstInt("aid", "alterId")?.takeIf { it in 0..65535 } ?: 0,
                cipher = json.firstString("scy", "cipher") ?: "auto",
                tls = tls,
                network = network,
                path = options["path"] ?: rawPath,
                rawPath = rawPath,
                serverName = json.firstString("sni", "serverName"),
                transportHost = options["host"] ?: json.firstString("transportHost", "host")?.takeIf { it != host },
            )
        }

        // Parses "key=value|key=value" options embedded in a path; keys are lowercased.
        fun parseInlineOptions(value: String?): Map<String, String> {
            if (value.isNullOrEmpty() || !value.contains("=")) return emptyMap()
            return value.split("|").mapNotNull { part ->
                val separator = part.indexOf("=")
                // Skips parts without "=" or with nothing before it, such as "abc" or "=x".
                if (separator <= 0) return@mapNotNull null
                val key = part.substring(0, separator).trim().lowercase()
                val mappedValue = part.substring(separator + 1).trim()
                // Pairs with an empty key or value are dropped; with a repeated key, toMap keeps
                // the last value.
                if (key.isEmpty() || mappedValue.isEmpty()) null else key to mappedValue
            }.toMap()
        }
    }
}
