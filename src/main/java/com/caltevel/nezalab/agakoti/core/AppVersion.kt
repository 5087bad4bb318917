package com.caltevel.nezalab.agakoti.core

import com.caltevel.nezalab.agakoti.BuildConfig

/**
 * The version the user sees (BuildConfig.VERSION_NAME), sent to the API as "app_version".
 */
object AppVersion {
    val marketing: String = BuildConfig.VERSION_NAME
}
