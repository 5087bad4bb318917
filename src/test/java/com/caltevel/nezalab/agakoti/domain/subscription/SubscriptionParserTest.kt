package com.caltevel.nezalab.agakoti.domain.subscription

import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.domain.model.VmessNetwork
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionParserTest {
    private val parser = SubscriptionParser()

    private fun link(name: String, host: String, extra: Map<String, Any> = emptyMap()): String {
        val json = Json.stringify(mapOf("v" to "2", "ps" to name, "add" to host, "port" to "443", "id" to "uuid-$host", "aid" to 0) + extra)
        return "vmess://" + Base64.getEncoder().encodeToString(json.toByteArray())
    }

    @Test
    fun parsesVmessLinksDroppingInfoAndDuplicates() {
        val ws = link("Tokyo", "1.2.3.4", mapOf("net" to "ws", "path" to "/ray", "host" to "cdn.example", "tls" to "tls", "sni" to "sni.example"))
        // The list holds a real node, an info entry named like remaining traffic, a non-link line,
        // a second node, and a repeat of Tokyo's server under another name.
        val text = listOf(ws, link("Remaining traffic 10G", "9.9.9.9"), "not a link", link("Osaka", "5.6.7.8"), link("Tokyo again", "1.2.3.4", mapOf("net" to "ws", "path" to "/ray", "host" to "cdn.example", "tls" to "tls", "sni" to "sni.example")))
            .joinToString("\n")

        val nodes = parser.parseVmessText(text)

        // The info entry, the bad line and the duplicate are dropped, and the first Tokyo name is
        // the one kept.
        assertEquals(listOf("Tokyo", "Osaka"), nodes.map { it.name })
        val tokyo = nodes[0]
        assertEquals(443, tokyo.port)
        assertEquals(VmessNetwork.Ws, tokyo.network)
        assertEquals("/ray", tokyo.path)
        assertEquals("cdn.example", tokyo.transportHost)
        assertEquals("sni.example", tokyo.serverName)
        assertTrue(tokyo.tls)
        // With no net field, a node defaults to Tcp.
        assertEquals(VmessNetwork.Tcp, nodes[1].network)
    }

    @Test
    fun decodesBase64Subscription() {
        val text = link("A", "10.0.0.1") + "\n" + link("B", "10.0.0.2")
        val urlSafeUnpadded = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

        assertEquals(listOf("A", "B"), parser.parseVmessText(urlSafeUnpadded).map { it.name })
        assertEquals(listOf("10.0.0.1", "10.0.0.2"), parser.parseSubscription(urlSafeUnpadded).map { it.host })
        // Text that isn't Base64 yields an empty list rather than an exception.
        assertEquals(emptyList<Any>(), parser.parseSubscription("%%% not base64 %%%"))
    }
}
