package com.caltevel.nezalab.agakoti.domain.model

/** One plan as offered in the shop. */
data class ShopPlan(
    val id: Int,
    val name: String,
    val price: String,
    val trafficGb: Int,
    val days: Int,
    val planClass: Int,
    val devices: Int?,
) {
    /** [price] parsed as a number, or `0.0` if it is not numeric. */
    val priceValue: Double
        get() = price.trim().toDoubleOrNull() ?: 0.0
}
