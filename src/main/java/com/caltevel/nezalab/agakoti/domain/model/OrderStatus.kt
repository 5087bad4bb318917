package com.caltevel.nezalab.agakoti.domain.model

/** Payment status of an order. */
enum class OrderStatus(val wireValue: String) {
    /**
     * Each wireValue is the lowercase form of its constant's name, so the enum and the text it
     * maps to change together.
     */
    Pending("pending"),
    Processing("processing"),
    Paid("paid"),
    ;
}
