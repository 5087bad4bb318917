package com.caltevel.nezalab.agakoti.domain.model

/** How the VPN routes traffic. */
enum class RouteMode(val wireValue: String) {
    /**
     * Rule and Global are the only modes, each carried as its own lowercase wireValue.
     */
    Rule("rule"),
    Global("global"),
    ;
}
