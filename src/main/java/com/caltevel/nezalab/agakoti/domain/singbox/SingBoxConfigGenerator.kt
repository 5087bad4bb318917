/*
 * Turns a primary VmessNode plus optional candidate nodes into a sing-box configuration, built as
 * nested maps and lists inside a SingBoxConfigResult. generate removes duplicate nodes by
 * identityKey and builds one proxy outbound per node, tagged with that key. It adds a urltest
 * group and a selector over those tags, then a TUN inbound, DNS servers and rules, and route
 * rules. RouteMode chooses between a global layout and a rule-set layout, and the two modes share
 * the support, payment and proxy-server direct rules. The class keeps no state between calls, so
 * the same inputs always give the same map.
 */
package com.caltevel.nezalab.agakoti.domain.singbox

import com.caltevel.nezalab.agakoti.data.support.SupportService
import com.caltevel.nezalab.agakoti.domain.model.RouteMode
import com.caltevel.nezalab.agakoti.domain.model.VmessNetwork
import com.caltevel.nezalab.agakoti.domain.model.VmessNode
import com.caltevel.nezalab.agakoti.domain.subscription.NAIVE_USERNAME
import com.caltevel.nezalab.agakoti.domain.subscription.aliasServerName
import com.caltevel.nezalab.agakoti.domain.subscription.hysteria2HopPorts
import com.caltevel.nezalab.agakoti.domain.subscription.hysteria2ObfsPassword
import com.caltevel.nezalab.agakoti.domain.subscription.isAnyTlsAlias
import com.caltevel.nezalab.agakoti.domain.subscription.isHysteria2Alias
import com.caltevel.nezalab.agakoti.domain.subscription.isNaiveAlias

class SingBoxConfigGenerator {
    fun generate(
        node: VmessNode,
        options: GenerateSingBoxConfigOptions = GenerateSingBoxConfigOptions(),
    ): SingBoxConfigResult {
        // The primary node goes first, and deduplicate keeps the first copy of each key, so the
        // primary node always survives and always comes first in the list.
        val orderedNodes = deduplicate(listOf(node) + options.candidateNodes)
        // The tags feed both group outbounds, and each tag matches the tag that buildProxyOutbound
        // gives the node's outbound below.
        val selectorTags = orderedNodes.map { it.identityKey }

        val outbounds = orderedNodes.map { candidate ->
            buildProxyOutbound(candidate, candidate.identityKey, options.hysteria2UpMbps, options.hysteria2DownMbps, options.naiveQuic)
        }
        // The urltest group probes every node tag using the options' URL, interval and tolerance.
        // The selector lists auto-select first and then every node. Its default is either
        // auto-select or the primary node's tag, and that tag is always in the list because of the
        // ordering described above.
        val groupOutbounds = listOf(
            mapOf(
                "type" to "urltest",
                "tag" to AUTO_SELECT_TAG,
                "outbounds" to selectorTags,
                "url" to options.autoSelectUrl,
                "interval" to options.autoSelectInterval,
                "tolerance" to options.autoSelectTolerance,
                "interrupt_exist_connections" to options.interruptExistingConnections,
            ),
            mapOf(
                "type" to "selector",
                "tag" to DEFAULT_PROXY_TAG,
                "outbounds" to listOf(AUTO_SELECT_TAG) + selectorTags,
                "default" to if (options.autoSelect) AUTO_SELECT_TAG else node.identityKey,
            ),
        )

        // Outbounds are ordered as the node outbounds, then the two groups, then direct and block.
        // The route and DNS rules refer to the groups by the proxy tag and to the fixed outbounds
        // by the names direct and block.
        return SingBoxConfigResult(
            mapOf(
                "log" to mapOf("level" to "warn", "timestamp" to true),
                "inbounds" to listOf(
                    buildTunInbound(),
                ),
                "outbounds" to outbounds + groupOutbounds + listOf(
                    mapOf("type" to "direct", "tag" to "direct"),
                    mapOf("type" to "block", "tag" to "block"),
                ),
                "dns" to buildDns(options.routeMode, DEFAULT_PROXY_TAG),
                "route" to buildRoute(options.routeMode, DEFAULT_PROXY_TAG, orderedNodes, options.ruleSetDir),
            ),
        )
    }

    /**
     * The protocol checks run in order hysteria2, naive, anytls, and vmess is used when none of
     * them match. A node that matches more than one alias check takes the first match. The default
     * arguments let a single outbound be built on its own, tagged with the plain proxy tag.
     */
    fun buildProxyOutbound(node: VmessNode, tag: String = DEFAULT_PROXY_TAG, hysteria2UpMbps: Int = 0, hysteria2DownMbps: Int = 0, naiveQuic: Boolean = false): Map<String, Any> {
        if (node.isHysteria2Alias()) return buildHysteria2Outbound(node, tag, hysteria2UpMbps, hysteria2DownMbps)
        if (node.isNaiveAlias()) return buildNaiveOutbound(node, tag, naiveQuic)
        if (node.isAnyTlsAlias()) {
            return mapOf(
                "type" to "anytls",
                "tag" to tag,
                "server" to node.host,
                "server_port" to node.port,
                "password" to node.uuid,
                "idle_session_check_interval" to "",
                "idle_session_timeout" to "",
                "min_idle_session" to 0,
                "tls" to mapOf(
                    "enabled" to true,
                    "server_name" to node.aliasServerName(),
                ),
            )
        }
        // A mutable linked map is used here because the tls and transport keys are added later
        // depending on the node. The linked map also keeps the keys in insertion order when the
        // map is serialised.
        val config = linkedMapOf<String, Any>(
            "type" to "vmess",
            "tag" to tag,
            "server" to node.host,
            "server_port" to node.port,
            "uuid" to node.uuid,
            "alter_id" to node.alterId,
            "security" to node.cipher.ifBlank { "auto" },
        )
        if (node.tls) {
            // The SNI falls back to the server host when no serverName is set.
            config["tls"] = mapOf("enabled" to true, "server_name" to (node.serverName ?: node.host))
        }
        when (node.network) {
            VmessNetwork.Ws -> {
                val transport = mutableMapOf<String, Any>(
                    "type" to "",
                    "path" to (node.path?.takeIf { it.isNotBlank() } ?: "/"),
                )
                // The headers entry is added only when transportHost is not null. A blank
                // transportHost is still sent as the value of the Host header.
                node.transportHost?.let { transport["headers"] = mapOf("Host" to it) }
                config["transport"] = transport
            }
            VmessNetwork.Grpc -> {
                // The gRPC service name is trimmed first, so a path of " svc " becomes "svc", and
                // a null or whitespace-only path gives an empty service name.
                config["transport"] = mapOf("type" to "", "service_name" to (node.path?.trim()?.takeIf { it.isNotBlank() } ?: ""))
            }
            VmessNetwork.H2 -> {
                config["transport"] = mapOf(
                    "type" to "http",
                    "path" to (node.path?.takeIf { it.isNotBlank() } ?: "/"),
                    "host" to listOf(node.serverName ?: node.host),
                )
            }
            // Plain TCP needs no transport block, so the config is returned with only the base
            // keys and the optional tls.
            VmessNetwork.Tcp -> Unit
        }
        return config
    }

    /**
     * Naive always enables TLS with the alias-derived server name and always sets the fixed
     * NAIVE_USERNAME. The node's uuid field is used as the password, and QUIC is switched on only
     * when the caller asks for it.
     */
    private fun buildNaiveOutbound(node: VmessNode, tag: String, quic: Boolean): Map<String, Any> {
        return linkedMapOf(
            "type" to "naive",
            "tag" to tag,
            "server" to node.host,
            "server_port" to node.port,
            "username" to NAIVE_USERNAME,
            "password" to node.uuid,
            "tls" to mapOf("enabled" to true, "server_name" to node.aliasServerName()),
            "udp_over_tcp" to true,
            "quic" to quic,
        )
    }

    /**
     * Hysteria2 always uses TLS with the alias-derived server name, and UDP fragmenting is always
     * turned on.
     */
    private fun buildHysteria2Outbound(node: VmessNode, tag: String, upMbps: Int, downMbps: Int): Map<String, Any> {
        val config = linkedMapOf<String, Any>(
            "type" to "hysteria2",
            "tag" to tag,
            "server" to node.host,
            "server_port" to node.port,
            "password" to node.uuid,
            "tls" to mapOf("enabled" to true, "server_name" to node.aliasServerName()),
            "udp_fragment" to true,
        )
        node.hysteria2ObfsPassword?.takeIf { it.isNotBlank() }?.let { passwordValue ->
            config[""] = mapOf("type" to "salamander", "password" to passwordValue)
        }
        // A bandwidth value of zero or less is left out entirely rather than written as 0, so with
        // the default arguments of 0 neither value appears.
        if (upMbps > 0) config[""] = upMbps
        if (downMbps > 0) config[""] = downMbps
        // The hop-port value is wrapped as a single-element list, whatever form it takes on the
        // node.
        node.hysteria2HopPorts?.let { ports ->
            config["server_ports"] = listOf(ports)
        }
        return config
    }

    /**
     * The TUN inbound turns on auto_route without strict_route and uses the mixed network stack.
     * It is the only inbound in the generated config.
     */
    private fun buildTunInbound(): Map<String, Any> {
        return mapOf(
            "type" to "",
            "tag" to "",
            "address" to listOf("", ""),
            "auto_route" to true,
            "strict_route" to false,
            "stack" to "mixed",
        )
    }

    private fun buildDns(routeMode: RouteMode, proxyTag: String): Map<String, Any> {
        // In both modes any query left unmatched goes to proxy-dns, which is sent out through the
        // proxy tag. reverse_mapping keeps answers from resolved addresses back to domains, so
        // route rules can still match by domain after DNS has run.
        return if (routeMode == RouteMode.Global) {
            // Global: all queries through proxy except support/payment directly
            mapOf(
                "servers" to listOf(
                    mapOf("tag" to "proxy-dns", "type" to "https", "server" to "1.1.1.1", "detour" to proxyTag),
                    mapOf("tag" to "local-dns", "type" to "https", "server" to ""),
                ),
                "rules" to listOf(
                    SUPPORT_DIRECT_DNS_RULE,
                    PAYMENT_DIRECT_DNS_RULE,
                ),
                "reverse_mapping" to true,
                "final" to "proxy-dns",
                "strategy" to "prefer_ipv4",
            )
        } else {
            // Rule: CN/Microsoft/Apple domains resolve via local DNS, rest via proxy DNS
            // Proxy server hosts already get direct DNS via route rules (domain/ip_cidr)
            mapOf(
                "servers" to listOf(
                    mapOf("tag" to "local-dns", "type" to "https", "server" to ""),
                    mapOf("tag" to "proxy-dns", "type" to "https", "server" to "1.1.1.1", "detour" to proxyTag),
                ),
                "rules" to listOf(
                    SUPPORT_DIRECT_DNS_RULE,
                    PAYMENT_DIRECT_DNS_RULE,
                    mapOf(
                        "action" to "route",
                        "rule_set" to DNS_DIRECT_DOMAIN_RULE_SETS,
                        "server" to "local-dns",
                    ),
                ),
                "reverse_mapping" to true,
                "final" to "proxy-dns",
                "strategy" to "prefer_ipv4",
            )
        }
    }

    private fun buildRoute(
        routeMode: RouteMode,
        proxyTag: String,
        candidateNodes: List<VmessNode>,
        ruleSetDir: String,
    ): Map<String, Any> {
        // The proxy servers' own hosts are computed from every candidate node, not just the
        // selected one, so switching between nodes in the group never sends traffic bound for a
        // server through the proxy.
        val proxyServerRules = buildProxyServerDirectRules(candidateNodes)
        return if (routeMode == RouteMode.Global) {
            // Global: everything goes through the proxy except support, payment, proxy servers and private IPs
            mapOf(
                "auto_detect_interface" to true,
                "default_domain_resolver" to "local-dns",
                "rules" to listOf(
                    mapOf("action" to "sniff"),
                    mapOf("action" to "hijack-dns", "protocol" to "dns"),
                ) + SUPPORT_DIRECT_RULE + PAYMENT_DIRECT_RULE + proxyServerRules + listOf(
                    mapOf("action" to "route", "ip_is_private" to true, "outbound" to "direct"),
                ),
                "final" to proxyTag,
            )
        } else {
            // Rule: CN domains direct, others via proxy
            val ruleSets = RULE_SET_NAMES.map { name ->
                mapOf(
                    "tag" to name,
                    "type" to "local",
                    "format" to "binary",
                    "path" to "$ruleSetDir/$name.srs",
                )
            }

            mapOf(
                "auto_detect_interface" to true,
                "default_domain_resolver" to "local-dns",
                "rule_set" to ruleSets,
                "rules" to listOf(
                    mapOf("action" to "sniff"),
                    mapOf("action" to "hijack-dns", "protocol" to "dns"),
                ) + SUPPORT_DIRECT_RULE + PAYMENT_DIRECT_RULE + proxyServerRules + listOf(
                    mapOf("action" to "route", "rule_set" to ADS_RULE_SETS, "outbound" to "block"),
                    mapOf("action" to "route", "ip_is_private" to true, "outbound" to "direct"),
                    mapOf("action" to "route", "rule_set" to PROXY_DOMAIN_RULE_SETS, "outbound" to proxyTag),
                    mapOf("action" to "route", "rule_set" to DIRECT_DOMAIN_RULE_SETS, "outbound" to "direct"),
                    mapOf("action" to "route", "rule_set" to DIRECT_IP_RULE_SETS, "outbound" to "direct"),
                ),
                "final" to proxyTag,
            )
        }
    }

    /**
     * Sorted sets remove duplicate hosts and give a stable order. A rule is added only when its
     * set is not empty, so an empty node list adds no rules at all.
     */
    private fun buildProxyServerDirectRules(nodes: List<VmessNode>): List<Map<String, Any>> {
        val domains = sortedSetOf<String>()
        val cidrs = sortedSetOf<String>()
        for (node in nodes) {
            val host = node.host.trim()
            // Hosts that are blank after trimming are skipped, so they never appear in a domain
            // rule.
            if (host.isBlank()) continue
            val cidr = ipCidr(host)
            if (cidr != null) {
                cidrs += cidr
            } else {
                // Domains are lowercased, so "Example.COM" and "example.com" become a single
                // entry.
                domains += host.lowercase()
            }
        }
        return buildList {
            if (domains.isNotEmpty()) {
                add(mapOf("action" to "route", "domain" to domains.toList(), "outbound" to "direct"))
            }
            if (cidrs.isNotEmpty()) {
                add(mapOf("action" to "route", "ip_cidr" to cidrs.toList(), "outbound" to "direct"))
            }
        }
    }

    private fun ipCidr(host: String): String? = when {
        host.split(".").size == 4 && host.split(".").all {
            val n = it.toIntOrNull(); n != null && n in 0..255 && n.toString() == it
        } -> "$host/32"
        host.contains(":") -> "$host/128"
        else -> null
    }

    /**
     * The set's add call returns false for a key it has already seen, so the filter keeps only the
     * first node for each identityKey and keeps the input order.
     */
    private fun deduplicate(nodes: List<VmessNode>): List<VmessNode> {
        val seen = linkedSetOf<String>()
        return nodes.filter { seen.add(it.identityKey) }
    }

    companion object {
        const val DEFAULT_PROXY_TAG = "proxy"
        const val AUTO_SELECT_TAG = "auto-select"
        private val ADS_RULE_SETS = listOf("AdvertisingLite")
        private val DIRECT_DOMAIN_RULE_SETS = listOf("geosite-cn", "Apple", "Microsoft", "BiliBili")
        private val DNS_DIRECT_DOMAIN_RULE_SETS = listOf(
            "geosite-cn",
            "Microsoft",
            "Apple-dns",
            "BiliBili-dns",
        )
        /**
         * These DNS-only sets are listed here so that the rule-set tags named in the DNS rules are
         * declared in the route block, even though no route rule refers to them.
         */
        private val DNS_ONLY_RULE_SETS = listOf("Apple-dns", "BiliBili-dns")
        private val DIRECT_IP_RULE_SETS = listOf("")
        private val PROXY_DOMAIN_RULE_SETS = listOf(
            "Google",
            "YouTube",
            "Telegram",
            "Twitter",
            "Facebook",
            "Instagram",
            "Netflix",
            "OpenAI",
            "",
            "Wikipedia",
            "Reddit",
            "Discord",
            "Twitch",
            "",
            "Spotify",
            "Steam",
        )
        /**
         * Every rule-set tag referenced in the rule-mode route and DNS rules comes from one of
         * these lists, so this combined list is what gets declared as local files.
         */
        private val RULE_SET_NAMES = ADS_RULE_SETS + DIRECT_DOMAIN_RULE_SETS + DNS_ONLY_RULE_SETS + DIRECT_IP_RULE_SETS + PROXY_DOMAIN_RULE_SETS
        private val SUPPORT_DIRECT_RULE: Map<String, Any> = mapOf(
            "action" to "route",
            "domain" to SupportService.DIRECT_HOSTS,
            "outbound" to "direct",
        )
        private val SUPPORT_DIRECT_DNS_RULE: Map<String, Any> = mapOf(
            "action" to "route",
            "domain" to SupportService.DIRECT_HOSTS,
            "server" to "local-dns",
        )
        private val PAYMENT_DIRECT_DOMAINS = listOf("billing.example")
        private val PAYMENT_DIRECT_SUFFIXES = listOf(
            "alipay.com",
            "",
            "alipayapi.com",
            "alipayobjects.com",
            "tenpay.com",
            "wechatpay.cn",
            "wechatpay.com",
            "",
            "",
        )
        /**
         * Hosts in the exact-domain list match only exactly, while the suffix list also matches
         * any subdomain. The DNS rule below reuses the same two lists so that resolving and
         * routing for payment hosts stay aligned.
         */
        private val PAYMENT_DIRECT_RULE: Map<String, Any> = mapOf(
            "action" to "route",
            "domain" to PAYMENT_DIRECT_DOMAINS,
            "domain_suffix" to PAYMENT_DIRECT_SUFFIXES,
            "outbound" to "direct",
        )
        private val PAYMENT_DIRECT_DNS_RULE: Map<String, Any> = mapOf(
            "action" to "route",
            "domain" to PAYMENT_DIRECT_DOMAINS,
            "domain_suffix" to PAYMENT_DIRECT_SUFFIXES,
            "server" to "local-dns",
        )
    }
}
