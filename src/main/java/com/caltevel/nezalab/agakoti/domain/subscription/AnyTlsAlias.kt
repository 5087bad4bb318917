package com.caltevel.nezalab.agakoti.domain.subscription

import com.caltevel.nezalab.agakoti.domain.model.VmessNetwork
import com.caltevel.nezalab.agakoti.domain.model.VmessNode

/**
 * Returns the "path=" value when present, else the whole path; then trimmed, lowercased and
 * stripped of leading slashes, so "/AnyTLS" gives "anytls".
 */
fun normalizeAliasPath(path: String?): String {
    // The path may carry "|"-separated options, one of which can be "path=<value>".
    val embedded = path.orEmpty().trim()
        .split("|")
        .map { it.trim() }
        .firstOrNull { it.startsWith("path=", ignoreCase = true) }
        ?.substringAfter("=")
        ?: path.orEmpty()

    return embedded
        .trim()
        .lowercase()
        .dropWhile { it == '/' }
}

/**
 * A WebSocket vmess node whose path normalizes to "anytls" stands for an AnyTLS server.
 */
fun VmessNode.isAnyTlsAlias(): Boolean {
    return network == VmessNetwork.Ws && normalizeAliasPath(path) == "anytls"
}

/**
 * Prefers transport host, then server name, then host, so it is never null.
 */
fun VmessNode.aliasServerName(): String? {
    return transportHost ?: serverName ?: host
}
