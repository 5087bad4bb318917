/*
 * Returns the selected tag only when its recorded delay is positive, else an empty string.
 */
package com.caltevel.nezalab.agakoti.domain.singbox

fun testedAutoSelection(selected: String?, delays: Map<String, Int>): String {
    val tag = selected.orEmpty()
    return if (tag.isNotEmpty() && (delays[tag] ?: 0) > 0) tag else ""
}
