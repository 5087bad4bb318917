package com.caltevel.nezalab.agakoti.service

/**
 * The app language the user picked; [raw] is the stored value and [localeTag] the BCP 47 tag to
 * apply, null for System (follow the device).
 */
enum class AppLanguage(val raw: String, val localeTag: String?) {
    System("system", null),
    English("en", "en"),
    SimplifiedChinese("zh-CN", "zh-CN"),
    Arabic("ar", "ar"),
    ;

    companion object {
        /** Unknown or missing values fall back to System. */
        fun fromRaw(raw: String?): AppLanguage = entries.firstOrNull { it.raw == raw } ?: System
    }
}
