/*
 * Holds a sing-box config map and serializes it to a JSON string.
 */
package com.caltevel.nezalab.agakoti.domain.singbox

import com.caltevel.nezalab.agakoti.core.json.Json

data class SingBoxConfigResult(
    val config: Map<String, Any?>
) {
    fun toJson(): String = Json.stringify(config)
}
