/*
 * The sealed root of the JSON node types, each able to write itself as JSON text.
 */
package com.caltevel.nezalab.agakoti.core.json

sealed interface JsonValue {
    fun stringify(): String
}
