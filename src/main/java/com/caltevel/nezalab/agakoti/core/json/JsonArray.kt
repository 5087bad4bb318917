package com.caltevel.nezalab.agakoti.core.json

data class JsonArray(val items: List<JsonValue>) : JsonValue {
    override fun stringify(): String =
        items.joinToString(prefix = "[", postfix = "]") { it.stringify() }
}
