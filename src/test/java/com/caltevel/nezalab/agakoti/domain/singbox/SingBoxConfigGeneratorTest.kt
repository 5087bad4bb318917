/*
 * Runs SingBoxConfigGenerator on fixed nodes and options, serialises the result with toJson and
 * parses it back, then walks the JSON to check outbounds, route and DNS. The obj, list and str
 * helpers cast JsonValue nodes so that a wrong shape fails the test with a cast error. The
 * outbound helper picks an outbound by its tag. The three tests cover a WebSocket VMess node in
 * rule mode, global mode with auto-select, and a node that must come out as a Hysteria2 outbound.
 */
package com.caltevel.nezalab.agakoti.domain.singbox

import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.JsonArray
import com.caltevel.nezalab.agakoti.core.json.JsonObject
import com.caltevel.nezalab.agakoti.core.json.JsonValue
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import com.caltevel.nezalab.agakoti.domain.model.RouteMode
import com.caltevel.nezalab.agakoti.domain.model.VmessNetwork
import com.caltevel.nezalab.agakoti.domain.model.VmessNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SingBoxConfigGeneratorTest {
    private val generator = SingBoxConfigGenerator()
    private val wsNode = VmessNode(
        name = "Tokyo", host = "1.2.3.4", port = 443, uuid = "u-1", alterId = 0, tls = true,
        network = VmessNetwork.Ws, path = "/ray", serverName = "sni.example", transportHost = "cdn.example",
    )
    /**
     * This node carries alterId 10205 and uuid pw; the third test expects it as a hysteria2
     * outbound that uses the uuid as password and serverName as SNI.
     */
    private val hy2Node = VmessNode(
        name = "Hy", host = "hy.example", port = 443, uuid = "pw", alterId = 10205,
        network = VmessNetwork.Ws, path = "/hy2", serverName = "hy-sni.example",
    )

    private fun generate(node: VmessNode, options: GenerateSingBoxConfigOptions): JsonObject =
        Json.parse(generator.generate(node, options).toJson()) as JsonObject

    private fun JsonValue?.obj() = this as JsonObject
    private fun JsonValue?.list() = (this as JsonArray).items
    private fun JsonValue?.str() = this?.asStringOrNull()

    /**
     * first throws NoSuchElementException when no outbound has the tag, so a missing outbound
     * fails here.
     */
    private fun outbound(config: JsonObject, tag: String) =
        config["outbounds"].list().map { it.obj() }.first { it["tag"].str() == tag }

    @Test
    fun vmessWsNodeInRuleMode() {
        val config = generate(wsNode, GenerateSingBoxConfigOptions(routeMode = RouteMode.Rule, ruleSetDir = "/data/rules", candidateNodes = listOf(hy2Node)))

        val vmess = outbound(config, wsNode.identityKey)
        assertEquals("vmess", vmess["type"].str())
        assertEquals("1.2.3.4", vmess["server"].str())
        assertEquals("/ray", vmess["transport"].obj()["path"].str())
        assertEquals("cdn.example", vmess["transport"].obj()["headers"].obj()["Host"].str())
        assertEquals("sni.example", vmess["tls"].obj()["server_name"].str())
        // Without autoSelect in the options, the default selector points at the node itself; in
        // the global test, with autoSelect set, it points at AUTO_SELECT_TAG instead.
        assertEquals(wsNode.identityKey, outbound(config, SingBoxConfigGenerator.DEFAULT_PROXY_TAG)["default"].str())
        assertEquals(listOf(wsNode.identityKey, hy2Node.identityKey), outbound(config, SingBoxConfigGenerator.AUTO_SELECT_TAG)["outbounds"].list().map { it.str() })

        val route = config["route"].obj()
        assertEquals("proxy", route["final"].str())
        val ruleSets = route["rule_set"].list().map { it.obj() }
        // Rule-set paths are built from ruleSetDir, for example /data/rules plus geosite-cn.srs.
        assertTrue(ruleSets.any { it["path"].str() == "/data/rules/geosite-cn.srs" })
        assertTrue(ruleSets.all { it["path"].str()!!.endsWith(".srs") })
        val rules = route["rules"].list().map { it.obj() }
        assertTrue(rules.any { r -> r["ip_cidr"]?.list()?.map { it.str() } == listOf("1.2.3.4/32") && r["outbound"].str() == "direct" })
        assertTrue(rules.any { r -> r["domain"]?.list()?.map { it.str() } == listOf("hy.example") })
        assertTrue(rules.any { r -> r["outbound"].str() == "block" })
        assertTrue(config["dns"].obj()["rules"].list().any { it.obj()["rule_set"] != null })
    }

    @Test
    fun globalModeSendsEverythingToProxy() {
        val config = generate(wsNode, GenerateSingBoxConfigOptions(routeMode = RouteMode.Global, autoSelect = true))

        val route = config["route"].obj()
        // Global mode emits no rule_set list at all, yet final is still proxy.
        assertNull(route["rule_set"])
        assertEquals("proxy", route["final"].str())
        val rules = route["rules"].list().map { it.obj() }
        assertTrue(rules.none { it["rule_set"] != null })
        // The last rule must match private addresses; stringify of the JSON boolean gives the text
        // true.
        assertEquals("true", rules.last()["ip_is_private"]?.stringify())
        assertTrue(config["dns"].obj()["rules"].list().none { it.obj()["rule_set"] != null })
        assertEquals(SingBoxConfigGenerator.AUTO_SELECT_TAG, outbound(config, SingBoxConfigGenerator.DEFAULT_PROXY_TAG)["default"].str())
    }

    @Test
    fun hysteria2AliasBecomesHysteria2Outbound() {
        val config = generate(hy2Node, GenerateSingBoxConfigOptions(hysteria2UpMbps = 30, hysteria2DownMbps = 70))

        val hy2 = outbound(config, hy2Node.identityKey)
        assertEquals("hysteria2", hy2["type"].str())
        assertEquals("pw", hy2["password"].str())
        assertEquals("hy-sni.example", hy2["tls"].obj()["server_name"].str())
        // The up and down Mbps options are passed in, but only type, password, SNI and
        // server_ports are checked.
        assertEquals(listOf("2443:5443"), hy2["server_ports"].list().map { it.str() })
    }
}
