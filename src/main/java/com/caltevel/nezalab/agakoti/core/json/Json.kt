package com.caltevel.nezalab.agakoti.core.json

fun JsonValue.asObjectOrNull(): JsonObject? = this as? JsonObject

fun JsonValue.asArrayOrNull(): JsonArray? = this as? JsonArray

/**
 * Blank or whitespace-only strings give null, and a number gives its raw text unchanged.
 */
fun JsonValue.asStringOrNull(): String? =
    when (this) {
        is JsonString -> value.trim().takeIf { it.isNotEmpty() }
        is JsonNumber -> raw
        else -> null
    }

fun JsonValue.asIntOrNull(): Int? =
    when (this) {
        is JsonNumber -> raw.toDoubleOrNull()?.toInt()
        is JsonString -> value.trim().toIntOrNull()
        else -> null
    }

fun JsonValue.asLongOrNull(): Long? =
    when (this) {
        is JsonNumber -> raw.toDoubleOrNull()?.toLong()
        is JsonString -> value.trim().replace(",", "").toDoubleOrNull()?.toLong()
        else -> null
    }

fun JsonValue.asBooleanOrNull(): Boolean? =
    when (this) {
        is JsonBoolean -> value
        is JsonString ->
            when (value.trim().lowercase()) {
                "1", "true", "yes" -> true
                "0", "false", "no" -> false
                else -> null
            }
        else -> null
    }
