package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.StoreUiState
import com.caltevel.nezalab.agakoti.domain.model.PayType
import com.caltevel.nezalab.agakoti.domain.model.ShopPlan
import com.caltevel.nezalab.agakoti.domain.shop.ShopCatalog
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

@Composable
fun StorePlanCard(
    plans: List<ShopPlan>,
    state: StoreUiState,
    title: @Composable (ShopPlan) -> String,
    detail: @Composable (ShopPlan) -> String,
    onPay: (ShopPlan, PayType) -> Unit,
) {
    val colors = LocalAgakotiColors.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AgakotiDimens.inputRadius))
            .background(colors.card)
    ) {
        // Only the row whose id matches busyShopId shows as busy, but a locked state disables
        // every row.
        plans.forEachIndexed { index, plan ->
            StorePlanRow(
                title = title(plan),
                detail = detail(plan),
                price = "¥${plan.price}",
                busy = state.busyShopId == plan.id,
                enabled = !state.locked,
                onPay = { payType -> onPay(plan, payType) },
            )
            // The divider goes only between rows, so 3 plans get 2 dividers and an empty list
            // draws an empty card.
            if (index < plans.lastIndex) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AgakotiDimens.padding)
                        .height(1.dp)
                        .background(colors.text.copy(alpha = 0.08f))
                )
            }
        }
    }
}

/** Keeps, for each duration in months (ascending), the plan with the most traffic. */
fun storeDurationPlans(subscriptions: List<ShopPlan>, activeTier: Int?): List<ShopPlan> {
    // When activeTier is set, plans whose devices is null or differs are dropped; null keeps every
    // plan. Groups are never empty, so mapNotNull drops nothing, and on a traffic tie the earlier
    // plan wins.
    return subscriptions
        .filter { plan -> activeTier == null || plan.devices == activeTier }
        .groupBy { plan -> ShopCatalog.monthsFromDays(plan.days) }
        .toSortedMap()
        .mapNotNull { (_, plansForDuration) -> plansForDuration.maxByOrNull { plan -> plan.trafficGb } }
}

@Composable
fun storeDurationTitle(plan: ShopPlan): String {
    val months = ShopCatalog.monthsFromDays(plan.days)
    // Only whole years switch units: 24 months shows as 2 years, while 18 months stays as 18
    // months.
    return if (months >= 12 && months % 12 == 0) {
        val years = months / 12
        if (years == 1) stringResource(R.string.duration_year)
        else stringResource(R.string.duration_years, years)
    } else {
        if (months == 1) stringResource(R.string.duration_month)
        else stringResource(R.string.duration_months, months)
    }
}

@Composable
fun planDetail(plan: ShopPlan): String {
    val traffic = stringResource(R.string.store_traffic_gb, plan.trafficGb)
    // Plans with no device count show the traffic text alone, without the separator.
    val devices = plan.devices ?: return traffic
    // A separate singular string is used for exactly one device.
    val deviceText = if (devices == 1) {
        stringResource(R.string.plan_device, devices)
    } else {
        stringResource(R.string.plan_devices, devices)
    }
    return "$traffic · $deviceText"
}
