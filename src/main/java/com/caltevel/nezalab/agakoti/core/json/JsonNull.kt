/*
 * A single JSON null node that writes itself as the literal null.
 */
package com.caltevel.nezalab.agakoti.core.json

data object JsonNull : JsonValue {
    override fun stringify(): String = "null"
}
