package com.caltevel.nezalab.agakoti.core.json

/**
 * Keeps the number's text as written, so callers choose Int, Long or Double themselves.
 */
data class JsonNumber(val raw: String) : JsonValue {
    override fun stringify(): String = raw
}
