/*
 * Builds a map that pairs an email with details of the running device. It takes the identifier
 * from private shared preferences, so calls made in different runs of the app report the same
 * value until that storage is cleared. The same identifier appears both as its own field and
 * inside device_info, next to the first supported ABI and the Android release.
 */
package com.caltevel.nezalab.agakoti.data.api

import android.content.Context
import android.os.Build
import com.caltevel.nezalab.agakoti.core.AppVersion
import java.util.UUID

class AuthDevicePayloadFactory(
    private val context: Context,
) {
    fun create(email: String): Map<String, Any> {
        val id = persistentDeviceId()
        // SUPPORTED_ABIS can be empty, and then "unknown" stands in so the string keeps its shape.
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
        val deviceInfo = "agakoti-android#$id android-$abi ${Build.VERSION.RELEASE}"
        return mapOf(
            "email" to email,
            "device" to "agakoti-android",
            "device_name" to "Android ${Build.VERSION.RELEASE}",
            "device_info" to deviceInfo,
            "app_version" to AppVersion.marketing,
            "identifier" to id,
        )
    }

    // Reuses the stored device id, creating and saving a new one when absent or blank.
    private fun persistentDeviceId(): String {
        val prefs = context.getSharedPreferences("agakoti_device", Context.MODE_PRIVATE)
        prefs.getString(DEVICE_ID_KEY, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val created = UUID.randomUUID().toString().lowercase()
        // apply writes asynchronously, so the new id is returned before it reaches disk.
        prefs.edit().putString(DEVICE_ID_KEY, created).apply()
        return created
    }

    private companion object {
        const val DEVICE_ID_KEY = "agakoti_device_id"
    }
}
