/*
 * Reads and writes the user's connection settings in private shared preferences. load returns all
 * settings at once as SavedPreferences, filling in defaults for anything never stored. Each setter
 * persists its setting asynchronously through apply, so a later load sees the in-memory value at
 * once.
 */
package com.caltevel.nezalab.agakoti.data.local

import android.content.Context
import android.content.SharedPreferences
import com.caltevel.nezalab.agakoti.domain.model.RouteMode

/**
 * Fallback upload bandwidth in Mbps when no Hysteria2 value has been saved.
 */
const val DEFAULT_HYSTERIA2_UP_MBPS = 30

/**
 * Fallback download bandwidth in Mbps, used by load the same way.
 */
const val DEFAULT_HYSTERIA2_DOWN_MBPS = 70

class UserPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("agakoti_preferences", Context.MODE_PRIVATE)

    fun load(): SavedPreferences {
        // Any stored value other than Global's wire value, including unknown strings, maps to
        // Rule, which is also the default when nothing is stored.
        val routeMode = when (
            prefs.getString(KEY_ROUTE_MODE, RouteMode.Rule.wireValue)
        ) {
            RouteMode.Global.wireValue -> RouteMode.Global
            else -> RouteMode.Rule
        }
        return SavedPreferences(
            routeMode = routeMode,
            autoSelect = prefs.getBoolean(KEY_AUTO_SELECT, true),
            selectedNodeId = prefs.getString(KEY_SELECTED_NODE_ID, null),
            autoEquivalentNodeId = prefs.getString(KEY_AUTO_EQUIVALENT_NODE_ID, null),
            interruptExistingConnections = prefs.getBoolean(KEY_INTERRUPT_EXISTING_CONNECTIONS, false),
            hysteria2UpMbps = prefs.getInt(KEY_HYSTERIA2_UP_MBPS, DEFAULT_HYSTERIA2_UP_MBPS),
            hysteria2DownMbps = prefs.getInt(KEY_HYSTERIA2_DOWN_MBPS, DEFAULT_HYSTERIA2_DOWN_MBPS),
            naiveQuic = prefs.getBoolean(KEY_NAIVE_QUIC, false),
        )
    }

    fun setRouteMode(value: RouteMode) {
        prefs.edit().putString(KEY_ROUTE_MODE, value.wireValue).apply()
    }

    fun setAutoSelect(value: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SELECT, value).apply()
    }

    fun setSelectedNodeId(value: String?) {
        prefs.edit().apply {
            // Null removes the key, so load returns null rather than a stale id.
            if (value == null) remove(KEY_SELECTED_NODE_ID) else putString(KEY_SELECTED_NODE_ID, value)
        }.apply()
    }

    fun setAutoEquivalentNodeId(value: String?) {
        prefs.edit().apply {
            if (value == null) remove(KEY_AUTO_EQUIVALENT_NODE_ID) else putString(KEY_AUTO_EQUIVALENT_NODE_ID, value)
        }.apply()
    }

    fun setInterruptExistingConnections(value: Boolean) {
        prefs.edit().putBoolean(KEY_INTERRUPT_EXISTING_CONNECTIONS, value).apply()
    }

    /**
     * Up and down are written in one edit, so load never sees one updated without the other.
     */
    fun setHysteria2Bandwidth(upMbps: Int, downMbps: Int) {
        prefs.edit()
            .putInt(KEY_HYSTERIA2_UP_MBPS, upMbps)
            .putInt(KEY_HYSTERIA2_DOWN_MBPS, downMbps)
            .apply()
    }

    fun setNaiveQuic(value: Boolean) {
        prefs.edit().putBoolean(KEY_NAIVE_QUIC, value).apply()
    }

    private companion object {
        const val KEY_ROUTE_MODE = "route_mode"
        const val KEY_AUTO_SELECT = "auto_select"
        const val KEY_SELECTED_NODE_ID = "selected_node_id"
        const val KEY_AUTO_EQUIVALENT_NODE_ID = "auto_equivalent_node_id"
        const val KEY_INTERRUPT_EXISTING_CONNECTIONS = "interrupt_existing_connections"
        const val KEY_HYSTERIA2_UP_MBPS = "hysteria2_up_mbps"
        const val KEY_HYSTERIA2_DOWN_MBPS = "hysteria2_down_mbps"
        const val KEY_NAIVE_QUIC = "naive_quic"
    }
}
