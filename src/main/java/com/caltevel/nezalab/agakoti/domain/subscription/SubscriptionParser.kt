/*
 * Turns a subscription body into VMess nodes. The text is first read line by line as vmess links.
 * If that yields nothing, the whole text is Base64-decoded once and read again. Each line is
 * Base64-decoded, parsed as a JSON object and built into a node, and any line that fails is
 * dropped. Info-only nodes are then filtered out, and duplicates are removed by identity key,
 * keeping the first.
 */
package com.caltevel.nezalab.agakoti.domain.subscription

import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.domain.model.VmessNode
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class SubscriptionParser {

    fun parseSubscription(base64Content: String): List<VmessNode> {
        val decoded = decodeBase64ToString(base64Content) ?: return emptyList()
        return parseVmessText(decoded)
    }

    fun parseVmessText(content: String): List<VmessNode> {
        // Plain-text links win, and a body whose lines all fail is retried as Base64.
        parseLines(content.lineSequence()).takeIf { it.isNotEmpty() }?.let { return it }

        val decoded = decodeBase64ToString(content) ?: return emptyList()
        return parseLines(decoded.lineSequence())
    }

    fun parseVmessLine(line: String): VmessNode? {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return null

        // The prefix is optional, so a bare Base64 payload parses too.
        val payload = trimmed.removePrefix(VMESS_PREFIX)
        val decoded = decodeBase64ToString(payload) ?: return null
        val json = runCatching { Json.parse(decoded).asObjectOrNull() }.getOrNull() ?: return null
        return VmessNode.fromVmessJson(json)
    }

    private fun parseLines(lines: Sequence<String>): List<VmessNode> {
        // Failures on a single line are caught, so one bad entry never aborts the list.
        return deduplicate(
            lines
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .mapNotNull { line -> runCatching { parseVmessLine(line) }.getOrNull() }
                .filterNot(::isInfoNode)
                .toList()
        )
    }

    fun deduplicate(nodes: List<VmessNode>): List<VmessNode> {
        return nodes.distinctBy { it.identityKey }
    }

    // Nodes whose names carry remaining-traffic or expiry info are not real servers.
    private fun isInfoNode(node: VmessNode): Boolean {
        val name = node.name.lowercase()
        return INFO_NODE_KEYWORDS.any { keyword -> name.contains(keyword) }
    }

    companion object {
        private const val VMESS_PREFIX = "vmess://"
        private val INFO_NODE_KEYWORDS = listOf("剩余", "过期", "expire", "traffic")

        @OptIn(ExperimentalEncodingApi::class)
        fun decodeBase64ToString(input: String): String? {
            val trimmed = input.trim()
            if (trimmed.isEmpty()) return null

            // URL-safe characters are mapped back to standard ones and padding is restored, so a
            // 10-character input gains two '='.
            val normalized = trimmed.replace('-', '+').replace('_', '/')
            val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
            return runCatching {
                Base64.decode(padded).decodeToString()
            }.getOrNull()
        }
    }
}
