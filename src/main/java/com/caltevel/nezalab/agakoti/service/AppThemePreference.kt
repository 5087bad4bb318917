package com.caltevel.nezalab.agakoti.service

/** Light/dark choice; [raw] is the stored value. */
enum class AppThemePreference(val raw: String) {
    System("system"),
    Light("light"),
    Dark("dark"),
    ;

    companion object {
        /** Unknown or missing values fall back to System. */
        fun fromRaw(raw: String?): AppThemePreference = entries.firstOrNull { it.raw == raw } ?: System
    }
}
