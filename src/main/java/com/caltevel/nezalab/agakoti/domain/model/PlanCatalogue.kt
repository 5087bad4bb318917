package com.caltevel.nezalab.agakoti.domain.model

/** The shopfront: plans plus account and discount state. */
data class PlanCatalogue(
    val plans: List<ShopPlan>,
    val account: StoreAccount,
    val discount: StoreDiscount?,
)
