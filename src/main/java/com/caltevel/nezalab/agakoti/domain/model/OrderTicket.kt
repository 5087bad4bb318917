package com.caltevel.nezalab.agakoti.domain.model

/** An order with its payment link. */
data class OrderTicket(
    val tradeNo: String,
    val amount: String,
    val payUrl: String,
    val reused: Boolean,
)
