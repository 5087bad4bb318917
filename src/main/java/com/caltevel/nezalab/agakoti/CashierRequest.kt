/*
 * Bundles a URL, its form fields and a title together.
 */
package com.caltevel.nezalab.agakoti

data class CashierRequest(
    val url: String,
    val fields: Map<String, String>,
    val title: String,
)
