package com.caltevel.nezalab.agakoti

import com.caltevel.nezalab.agakoti.domain.model.PlanCatalogue
import com.caltevel.nezalab.agakoti.domain.model.ShopPlan

/**
 * Screen state for the plan store; plans, locked and busyShopId are read from here rather than
 * stored twice.
 */
data class StoreUiState(
    val catalogue: PlanCatalogue? = null,
    val loading: Boolean = false,
    /** Id of the plan currently being processed, if any. */
    val busyShopId: Int? = null,
    /** Trade number of the pending order, if any. */
    val pendingTradeNo: String? = null,
    val payDialog: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
) {
    /**
     * Empty until a catalogue loads, so callers need no null check.
     */
    val plans: List<ShopPlan> get() = catalogue?.plans ?: emptyList()

    /** True while a plan is being processed. */
    val locked: Boolean get() = busyShopId != null
}
