package com.caltevel.nezalab.agakoti.domain.model

/** The state of a previously placed order. */
data class OrderState(
    val tradeNo: String,
    val status: OrderStatus,
    val amount: String,
    val shopId: Int,
    val paidAt: Long,
)
