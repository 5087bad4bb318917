/*
 * Renders a store card listing plans, each with a title, detail, price and pay buttons, plus
 * helpers that pick the plans and build their labels. StorePlanCard passes each ShopPlan through
 * the caller's title and detail composables. It reports the tapped channel back as a (plan,
 * PayType) pair. StoreUiState decides which row shows a spinner (busyShopId) and whether the
 * buttons accept taps (locked). storeDurationPlans narrows a list to one plan per month count, and
 * storeDurationTitle and planDetail build strings that fit the title and detail slots.
 */
package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.StoreUiState
import com.caltevel.nezalab.agakoti.domain.model.PayType
import com.caltevel.nezalab.agakoti.domain.model.ShopPlan
import com.caltevel.nezalab.agakoti.domain.shop.ShopCatalog
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Draws every plan inside one rounded card, with the price shown as the yen sign followed by
 * plan.price unformatted. A row shows the spinner only when its id equals state.busyShopId, while
 * state.locked disables the buttons of all rows at once.
 */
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
        plans.forEachIndexed { index, plan ->
            StorePlanRow(
                title = title(plan),
                detail = detail(plan),
                price = "¥${plan.price}",
                busy = state.busyShopId == plan.id,
                enabled = !state.locked,
                onPay = { payType -> onPay(plan, payType) },
            )
            // The 1 dp divider goes only between rows, so three plans get two dividers and an
            // empty or single-plan list gets none.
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

/** One plan line: title and detail, the price, and a pay button per channel. */
@Composable
fun StorePlanRow(
    title: String,
    detail: String,
    price: String,
    busy: Boolean,
    enabled: Boolean,
    onPay: (PayType) -> Unit,
) {
    val colors = LocalAgakotiColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AgakotiDimens.padding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width is left after the 8 dp spacer and the 88
        // dp button column.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = colors.text, fontSize = AgakotiDimens.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(detail, color = colors.text.copy(alpha = 0.65f), fontSize = 12.sp)
            Text(price, color = colors.primary, fontSize = AgakotiDimens.titleMedium, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
        // While busy, the spinner replaces all pay buttons, so this row offers no button to tap
        // until busyShopId changes.
        if (busy) {
            CircularProgressIndicator(Modifier.size(20.dp), color = colors.primary, strokeWidth = 2.dp)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // One button is drawn per PayType entry, and any entry other than Alipay gets the
                // WeChat label.
                PayType.entries.forEach { type ->
                    Box(
                        Modifier
                            .width(88.dp)
                            .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                            .background(if (enabled) colors.primary else colors.grey)
                            .clickable(enabled = enabled) { onPay(type) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            stringResource(if (type == PayType.Alipay) R.string.pay_alipay else R.string.pay_wechat),
                            color = colors.white,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/** Keeps, for each duration in months (ascending), the plan with the most traffic. */
fun storeDurationPlans(subscriptions: List<ShopPlan>, activeTier: Int?): List<ShopPlan> {
    // A null activeTier keeps every plan, otherwise only plans whose devices equals it. Plans are
    // grouped by ShopCatalog.monthsFromDays, so plans mapping to the same month count compete, and
    // toSortedMap puts the months in ascending order. If two plans share a month count with 50 and
    // 100 GB, only the 100 GB one stays. On a tie maxByOrNull keeps the first, and since groups
    // are never empty, mapNotNull drops nothing.
    return subscriptions
        .filter { plan -> activeTier == null || plan.devices == activeTier }
        .groupBy { plan -> ShopCatalog.monthsFromDays(plan.days) }
        .toSortedMap()
        .mapNotNull { (_, plansForDuration) -> plansForDuration.maxByOrNull { plan -> plan.trafficGb } }
}

@Composable
fun storeDurationTitle(plan: ShopPlan): String {
    val months = ShopCatalog.monthsFromDays(plan.days)
    // months >= 12 keeps a zero-month plan out of the year branch even though 0 % 12 == 0. For
    // example, 12 gives the singular year string, 24 gives years with 2, and 18 falls to the
    // months string with 18.
    return if (months >= 12 && months % 12 == 0) {
        val years = months / 12
        if (years == 1) stringResource(R.string.duration_year)
        else stringResource(R.string.duration_years, years)
    } else {
        if (months == 1) stringResource(R.string.duration_month)
        else stringResource(R.string.duration_months, months)
    }
}

/**
 * Returns the traffic text alone when devices is null. Otherwise it joins traffic and device count
 * with a middle dot, using the singular device string only for exactly one device.
 */
@Composable
fun planDetail(plan: ShopPlan): String {
    val traffic = stringResource(R.string.store_traffic_gb, plan.trafficGb)
    val devices = plan.devices ?: return traffic
    val deviceText = if (devices == 1) {
        stringResource(R.string.plan_device, devices)
    } else {
        stringResource(R.string.plan_devices, devices)
    }
    return "$traffic · $deviceText"
}
