/*
 * Models one logged-in device session and builds it from loosely keyed JSON, trying several
 * alternative key spellings for each field. Missing text fields become empty strings, and missing
 * user ids become 0.
 */
package com.caltevel.nezalab.agakoti.domain.model

import com.caltevel.nezalab.agakoti.core.json.JsonObject

/** A logged-in device session. */
data class DeviceSession(
    val id: Int,
    val userId: Int,
    val version: String = "",
    val lastLogin: String = "",
    val lastActive: String = "",
    val type: String = "",
    val name: String = "",
    val realName: String = "",
) {
    /**
     * Falls back from realName to name, then type, then Device. For example, with blank realName
     * and name and a type of phone, the result is phone.
     */
    val displayName: String
        get() = realName.ifBlank { name.ifBlank { type.ifBlank { "Device" } } }

    companion object {
        fun fromJson(json: JsonObject, fallbackId: Int? = null): DeviceSession? {
            // Returns null only when no id key yields an int and no fallbackId is passed.
            val id = json.firstInt("id", "token_id", "tokenId", "device_id", "deviceId") ?: fallbackId
            if (id == null) return null
            val name = json.firstStringy("name", "device", "device_info").orEmpty()
            // realName takes name when its own keys are blank, so displayName reaches type only
            // when name is blank too.
            return DeviceSession(
                id = id,
                userId = json.firstInt("user_id", "userid", "userId") ?: 0,
                version = json.firstStringy("version", "app_version").orEmpty(),
                lastLogin = json.firstStringy("last_login", "lastLogin").orEmpty(),
                lastActive = json.firstStringy("last_active", "lastActive", "updated_at", "heart_beat").orEmpty(),
                type = json.firstStringy("type", "device").orEmpty(),
                name = name,
                realName = json.firstStringy("real_name", "realName", "device_info", "device").orEmpty().ifBlank { name },
            )
        }
    }
}
