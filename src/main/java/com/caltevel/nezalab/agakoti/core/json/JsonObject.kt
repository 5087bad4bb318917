/*
 * An object node with key lookup that writes its entries in map iteration order, with each key
 * written as a JsonString.
 */
package com.caltevel.nezalab.agakoti.core.json

data class JsonObject(val entries: Map<String, JsonValue>) : JsonValue {
    /**
     * Gives null only for an absent key; a key that holds a JSON null returns JsonNull.
     */
    operator fun get(key: String): JsonValue? = entries[key]

    override fun stringify(): String =
        entries.entries.joinToString(prefix = "{", postfix = "}") { (key, value) ->
            "${JsonString(key).stringify()}:${value.stringify()}"
        }
}
