/*
 * Renders the store screen from a StoreUiState: a header with a back arrow and title, a scrolling
 * body with an account summary, banners, plan lists and footer actions, and a payment confirmation
 * dialog on top when the state asks for it. Plans priced at zero or below are dropped first. The
 * rest are split into duration plans (days above zero), which can be narrowed by a device tier,
 * and data packs (days equal to zero). Every user action is passed back through the caller's
 * callbacks, and the only state kept here is the device tier the user picked.
 */
package com.caltevel.nezalab.agakoti.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.StoreUiState
import com.caltevel.nezalab.agakoti.domain.model.PayType
import com.caltevel.nezalab.agakoti.domain.model.ShopPlan
import com.caltevel.nezalab.agakoti.ui.components.planDetail
import com.caltevel.nezalab.agakoti.ui.components.storeDurationPlans
import com.caltevel.nezalab.agakoti.ui.components.storeDurationTitle
import com.caltevel.nezalab.agakoti.ui.components.StorePlanCard
import com.caltevel.nezalab.agakoti.ui.components.StoreBanner
import com.caltevel.nezalab.agakoti.ui.components.StoreSummaryCard
import com.caltevel.nezalab.agakoti.ui.components.DeviceTierPills
import com.caltevel.nezalab.agakoti.ui.modals.PayConfirmDialog
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Account values from the catalogue take precedence over the caller's balance, daysLeft and
 * expiringToday, which are used only while no account has been loaded.
 */
@Composable
fun StoreScreen(
    state: StoreUiState,
    daysLeft: Int,
    expiringToday: Boolean = false,
    balance: String?,
    allowedDevices: Int?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onPay: (ShopPlan, PayType) -> Unit,
    onConfirmPaid: () -> Unit,
    onDismissPayDialog: () -> Unit,
) {
    val c = LocalAgakotiColors.current
    val ctx = LocalContext.current
    val catalogue = state.catalogue
    val account = catalogue?.account
    val discount = catalogue?.discount
    // Recomputed only when state.plans changes, so filtering and sorting do not rerun on every
    // recomposition. A plan priced 0.0 never reaches either list or the empty check below.
    val plans = remember(state.plans) { state.plans.filter { it.priceValue > 0.0 } }
    val durationPlans = remember(plans) { plans.filter { it.days > 0 } }
    // Data packs are sorted by ascending traffic. A plan with negative days matches neither this
    // filter nor the duration filter, so it is not shown.
    val dataPlans = remember(plans) { plans.filter { it.days == 0 }.sortedBy { it.trafficGb } }
    // Holds the distinct device counts in ascending order, skipping plans with no device count.
    // For example, devices 3, 1, 3 and null give [1, 3].
    val deviceTiers = remember(durationPlans) { durationPlans.mapNotNull { it.devices }.distinct().sorted() }
    // Null means the user has not tapped a tier. The value is remembered across recompositions but
    // not keyed to the plans, so it can outlive the tiers it was chosen from.
    var selectedDevices by remember { mutableStateOf<Int?>(null) }
    // User choice first, then the account's tier, then the caller's, then the first available tier
    val selectedTier = when {
        // A choice that is no longer offered is ignored. For example, if the user picked 5 and a
        // refresh now offers [1, 3] while the account allows 3, the result is 3. With no tiers at
        // all, selectedTier is null.
        selectedDevices != null && selectedDevices in deviceTiers -> selectedDevices
        else -> account?.allowedDevices?.takeIf { it in deviceTiers }
            ?: allowedDevices?.takeIf { it in deviceTiers }
            ?: deviceTiers.firstOrNull()
    }
    // Rebuilt whenever the duration plans or the resolved tier change. The result feeds only the
    // first plan card.
    val durationPlansForTier = remember(durationPlans, selectedTier) {
        storeDurationPlans(durationPlans, selectedTier)
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(AgakotiDimens.padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clickable { onBack() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Outlined.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = c.text
                )
            }
            Spacer(Modifier.weight(1f))
            Text(
                text = stringResource(R.string.store_title),
                color = c.text,
                fontSize = AgakotiDimens.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
            // This spacer matches the 40 dp back button, so the two equal weights keep the title
            // centred in the row.
            Spacer(Modifier.size(40.dp))
        }
        Spacer(Modifier.height(AgakotiDimens.padding))
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
            // When an account is present, the expiring flag is derived from it. For example, days
            // 0 with planClass 1 gives true, while days 0 with planClass 0 gives false.
            StoreSummaryCard(
                balance = account?.money ?: balance,
                daysLeft = account?.days ?: daysLeft,
                expiringToday = account?.let { it.days <= 0 && it.planClass > 0 } ?: expiringToday,
                refreshing = state.loading,
                onRefresh = onRefresh
            )
            Spacer(Modifier.height(12.dp))
            // The percentage goes through formatPercentage, so a whole-number discount shows
            // without a trailing ".0".
            if (discount != null) {
                StoreBanner(
                    message = stringResource(
                        R.string.store_discount,
                        discount.name,
                        formatPercentage(discount.percentage)
                    ),
                    tone = c.primary
                )
                Spacer(Modifier.height(10.dp))
            }
            // The error and notice banners are independent, so both can appear together, with the
            // error shown first.
            state.error?.let {
                StoreBanner(message = it, tone = c.red)
                Spacer(Modifier.height(10.dp))
            }
            state.notice?.let {
                StoreBanner(message = it, tone = c.green)
                Spacer(Modifier.height(10.dp))
            }
            when {
                // The spinner replaces the content only before any catalogue exists. On later
                // reloads the existing plans stay visible, and the summary card's refreshing flag
                // shows the activity.
                state.catalogue == null && state.loading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = AgakotiDimens.padding * 2),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = c.primary)
                    }
                }
                // This branch also covers a catalogue that holds only free plans, and a missing
                // catalogue when nothing is loading, because it checks the filtered list.
                plans.isEmpty() -> {
                    Text(
                        text = stringResource(R.string.store_plans_empty),
                        modifier = Modifier.padding(vertical = AgakotiDimens.padding),
                        color = c.text.copy(alpha = 0.7f),
                        fontSize = AgakotiDimens.body
                    )
                }
                else -> {
                    Text(
                        text = stringResource(R.string.store_choose_plan),
                        color = c.text,
                        fontSize = AgakotiDimens.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(12.dp))
                    // The pills appear only when there is a real choice. With a single tier,
                    // selectedTier already resolves to it through the fallback chain.
                    if (deviceTiers.size > 1) {
                        Text(
                            text = stringResource(R.string.store_device_count),
                            color = c.text.copy(alpha = 0.7f),
                            fontSize = AgakotiDimens.body,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(10.dp))
                        DeviceTierPills(
                            tiers = deviceTiers,
                            selected = selectedTier,
                            onSelect = { selectedDevices = it }
                        )
                        Spacer(Modifier.height(AgakotiDimens.padding))
                    }
                    StorePlanCard(
                        plans = durationPlansForTier,
                        state = state,
                        title = { storeDurationTitle(it) },
                        detail = { planDetail(it) },
                        onPay = onPay
                    )
                    // Data packs have no device tier, so the selected tier never filters them.
                    // Their title shows the traffic amount and their detail shows the plan name.
                    if (dataPlans.isNotEmpty()) {
                        Spacer(Modifier.height(AgakotiDimens.padding))
                        Text(
                            text = stringResource(R.string.store_data_packs),
                            color = c.text,
                            fontSize = AgakotiDimens.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(12.dp))
                        StorePlanCard(
                            plans = dataPlans,
                            state = state,
                            title = { plan ->
                                stringResource(R.string.store_traffic_gb, plan.trafficGb)
                            },
                            detail = { plan -> plan.name },
                            onPay = onPay
                        )
                    }
                }
            }
            Spacer(Modifier.height(AgakotiDimens.padding))
            // This button triggers the same onRefresh as the summary card. It lets the user reload
            // account state after paying outside the app.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AgakotiDimens.inputRadius))
                    .border(
                        1.5.dp,
                        c.primary,
                        RoundedCornerShape(AgakotiDimens.inputRadius)
                    )
                    .clickable { onRefresh() }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.store_paid_refresh),
                    color = c.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(AgakotiDimens.padding))
            Text(
                text = stringResource(R.string.store_notice),
                color = c.text.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.privacy_policy),
                modifier = Modifier.clickable {
                    // Uses the composition's context to launch a view intent for the privacy
                    // policy address.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)))
                },
                color = c.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    // Drawn after the main Column so it sits above the content. The screen never clears payDialog
    // itself, so the dialog stays up until the caller's confirm or dismiss handling changes the
    // state.
    if (state.payDialog) {
        PayConfirmDialog(onConfirm = onConfirmPaid, onDismiss = onDismissPayDialog)
    }
}

/**
 * Whole numbers lose the decimal part and other values are printed as they are. For example, 15.0
 * becomes "15" and 12.5 becomes "12.5".
 */
private fun formatPercentage(value: Double): String {
    return if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
}

/**
 * The address opened by the privacy policy text in the footer.
 */
private const val PRIVACY_URL = "https://www.shop-portal.example/privacy"
