/*
 * Immutable discount value pairing a name, a Double percentage and a Long endDate.
 */
package com.caltevel.nezalab.agakoti.domain.model

data class StoreDiscount(
    val name: String,
    val percentage: Double,
    val endDate: Long
)
