package com.caltevel.nezalab.agakoti.domain.model

import com.caltevel.nezalab.agakoti.core.json.JsonObject
import com.caltevel.nezalab.agakoti.core.json.asIntOrNull
import com.caltevel.nezalab.agakoti.core.json.asLongOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull

/**
 * Lenient lookups over loosely-typed JSON objects: each helper returns the
 * first usable value among several candidate keys.
 */

/** Default API base URL. */
const val DEFAULT_API_BASE_URL = "https://www.panel-host.example"

/** First non-blank trimmed string among [keys], or null. */
fun JsonObject.firstString(vararg keys: String): String? {
    for (key in keys) {
        // A blank value moves on to the next key instead of ending the search.
        val value = this[key]?.asStringOrNull()
        if (!value.isNullOrBlank()) return value.trim()
    }
    return null
}

/**
 * First key whose value reads as an Int, or null.
 */
fun JsonObject.firstInt(vararg keys: String): Int? {
    for (key in keys) {
        val value = this[key]?.asIntOrNull()
        if (value != null) return value
    }
    return null
}

/**
 * First key whose value reads as a Long, or null.
 */
fun JsonObject.firstLong(vararg keys: String): Long? {
    for (key in keys) {
        val value = this[key]?.asLongOrNull()
        if (value != null) return value
    }
    return null
}

/** String, falling back to a numeric value rendered as text. */
fun JsonObject.firstStringy(vararg keys: String): String? {
    for (key in keys) {
        val element = this[key] ?: continue
        // A blank string still lets the numeric form of the same element be tried before the next
        // key.
        element.asStringOrNull()?.let { if (it.isNotBlank()) return it.trim() }
        // A number such as 42 becomes "42".
        element.asLongOrNull()?.let { return it.toString() }
    }
    return null
}
