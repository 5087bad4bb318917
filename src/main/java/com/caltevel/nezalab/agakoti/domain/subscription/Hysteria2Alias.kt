/*
 * Derives Hysteria2 settings from a VMess node whose ws path is hy2: an obfs password taken from
 * inline options or the alias server name, and a port-hop range decoded from alterId.
 */
package com.caltevel.nezalab.agakoti.domain.subscription

import com.caltevel.nezalab.agakoti.domain.model.VmessNetwork
import com.caltevel.nezalab.agakoti.domain.model.VmessNode

private val OBFS_DISABLE_VALUES = setOf("off", "none", "false", "0", "disable", "disabled")

fun VmessNode.isHysteria2Alias(): Boolean {
    return network == VmessNetwork.Ws && normalizeAliasPath(path) == "hy2"
}

val VmessNode.hysteria2ObfsPassword: String?
    get() {
        val inline = inlineOptions["obfs"]
        if (inline != null) {
            if (inline.lowercase() in OBFS_DISABLE_VALUES) return null
            return inline
        }
        return aliasServerName()
    }

// An alterId of the form 1XXYY encodes a port-hop range: port + XX*1000 .. port + YY*1000.
val VmessNode.hysteria2HopPorts: String?
    get() {
        if (alterId !in 10000..19999) return null
        // For port 443 and alterId 10203, this gives start 2443, end 3443, and the result
        // "2443:3443".
        val start = port + (alterId / 100 % 100) * 1000
        val end = port + (alterId % 100) * 1000
        if (start < 1 || end > 65535 || start >= end) return null
        return "$start:$end"
    }
