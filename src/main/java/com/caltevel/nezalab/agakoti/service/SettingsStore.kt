/*
 * Persists app preferences in a private SharedPreferences file, with a typed getter and setter per
 * key. Most getters supply a default when the key is missing. The route and selection mode getters
 * also fall back when the stored name no longer matches an enum constant. Setters write
 * asynchronously with apply. getNormalizedApiBaseURL builds on getApiBaseURL to give a URL with a
 * scheme and no trailing slashes.
 */
package com.caltevel.nezalab.agakoti.service

import android.content.Context
import android.content.SharedPreferences
import com.caltevel.nezalab.agakoti.domain.model.NodeSelectionMode
import com.caltevel.nezalab.agakoti.domain.model.RouteMode

class SettingsStore(context: Context) {
    /**
     * Using applicationContext avoids holding onto a short-lived context, such as an Activity,
     * passed in by the caller.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing or blank stored URL yields the default, so saving an empty value restores it.
     */
    fun getApiBaseURL(): String = prefs.getString(KEY_API_BASE_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_API_BASE_URL
    fun setApiBaseURL(value: String) = prefs.edit().putString(KEY_API_BASE_URL, value).apply()

    /**
     * valueOf throws on an unknown name; runCatching turns that into Rule instead of a crash.
     */
    fun getRouteMode(): RouteMode = runCatching { RouteMode.valueOf(prefs.getString(KEY_ROUTE_MODE, null) ?: RouteMode.Rule.name) }.getOrDefault(RouteMode.Rule)
    fun setRouteMode(value: RouteMode) = prefs.edit().putString(KEY_ROUTE_MODE, value.name).apply()

    fun getNodeSelectionMode(): NodeSelectionMode = runCatching {
        NodeSelectionMode.valueOf(prefs.getString(KEY_SELECTION_MODE, null) ?: NodeSelectionMode.Manual.name)
    }.getOrDefault(NodeSelectionMode.Manual)
    fun setNodeSelectionMode(value: NodeSelectionMode) = prefs.edit().putString(KEY_SELECTION_MODE, value.name).apply()

    fun getSelectedNodeId(): String? = prefs.getString(KEY_SELECTED_NODE_ID, null)
    /**
     * Passing null to putString removes the key, so the getter returns null afterwards.
     */
    fun setSelectedNodeId(value: String?) = prefs.edit().putString(KEY_SELECTED_NODE_ID, value).apply()

    fun getAppLanguage(): AppLanguage = AppLanguage.fromRaw(prefs.getString(KEY_APP_LANGUAGE, null))
    fun setAppLanguage(value: AppLanguage) = prefs.edit().putString(KEY_APP_LANGUAGE, value.raw).apply()

    fun getThemePreference(): AppThemePreference = AppThemePreference.fromRaw(prefs.getString(KEY_THEME, null))
    fun setThemePreference(value: AppThemePreference) = prefs.edit().putString(KEY_THEME, value.raw).apply()

    /**
     * Notifications count as enabled until they are explicitly turned off.
     */
    fun getNotificationsEnabled(): Boolean = prefs.getBoolean(KEY_NOTIFICATIONS, true)
    fun setNotificationsEnabled(value: Boolean) = prefs.edit().putBoolean(KEY_NOTIFICATIONS, value).apply()

    fun getNormalizedApiBaseURL(): String {
        val raw = getApiBaseURL().trim()
        val normalized = if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "https://$raw"
        return normalized.trimEnd('/')
    }

    private companion object {
        const val PREFS = "agakoti_settings"
        const val KEY_API_BASE_URL = "api_base_url"
        const val KEY_ROUTE_MODE = "route_mode"
        const val KEY_SELECTION_MODE = "node_selection_mode"
        const val KEY_SELECTED_NODE_ID = "selected_node_id"
        const val KEY_APP_LANGUAGE = "app_language"
        const val KEY_THEME = "theme_preference"
        const val KEY_NOTIFICATIONS = "notifications_enabled"
        const val DEFAULT_API_BASE_URL = "https://api.example"
    }
}
