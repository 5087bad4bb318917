package com.caltevel.nezalab.agakoti.service

/** A newer release offered by the update manifest, with the APK address to download. */
data class AppUpdatePlan(
    val versionName: String,
    val versionCode: Int,
    val whatsNew: String,
    val forced: Boolean,
    val downloadUrl: String,
)
