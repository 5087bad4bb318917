/*
 * Draws three store-screen pieces in Compose, all colored from LocalAgakotiColors: a balance card
 * with a refresh control, a row of equal-width pills for picking a device count, and a one-line
 * banner with tinted text. None of them holds state. Each draws only from its parameters and
 * reports taps through callbacks, so the caller owns the balance, the selected tier and the
 * refreshing flag, and must pass new values back for the display to change.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/** The balance card, with a refresh button on its right. */
@Composable
fun StoreSummaryCard(
    balance: String?,
    daysLeft: Int,
    expiringToday: Boolean = false,
    refreshing: Boolean,
    onRefresh: () -> Unit,
) {
    val colors = LocalAgakotiColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AgakotiDimens.inputRadius))
            .background(colors.card)
            .padding(AgakotiDimens.padding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the text column take all width left after the fixed 36dp refresh box,
        // which pushes that box to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                stringResource(R.string.store_balance),
                color = colors.text.copy(alpha = 0.7f),
                fontSize = AgakotiDimens.caption,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(2.dp))
            // A null balance shows as "¥0.00"; any other string is shown unformatted, so "12.5"
            // appears as "¥12.5".
            Text(
                "¥${balance ?: "0.00"}",
                color = colors.text,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            // The label and its color are computed from the same daysLeft and expiringToday pair,
            // so both change together.
            Text(
                daysLeftLabel(daysLeft, expiringToday),
                color = daysLeftColor(daysLeft, expiringToday),
                fontSize = AgakotiDimens.body,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Clicks are disabled while refreshing, so repeated taps cannot call onRefresh again until
        // the caller clears the flag.
        Box(
            Modifier
                .size(36.dp)
                .clickable(enabled = !refreshing, onClick = onRefresh),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner and the icon are both 20dp inside the 36dp box, so swapping between them
            // does not move the layout.
            if (refreshing) {
                CircularProgressIndicator(Modifier.size(20.dp), color = colors.primary, strokeWidth = 2.dp)
            } else {
                Icon(
                    Icons.Outlined.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.primary,
                )
            }
        }
    }
}

/** Device count picker pills — selected fills with primary. */
@Composable
fun DeviceTierPills(tiers: List<Int>, selected: Int?, onSelect: (Int) -> Unit) {
    val colors = LocalAgakotiColors.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every pill gets weight 1f, so they split the row equally; for example, three tiers each
        // take a third of the width left after two 10dp gaps.
        for (tier in tiers) {
            // A null selection matches no tier, so every pill is drawn plain; a value repeated in
            // tiers would highlight each copy.
            val sel = tier == selected
            Box(
                Modifier
                    .weight(1f)
                    .height(46.dp)
                    .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                    .background(if (sel) colors.primary else colors.card)
                    .clickable { onSelect(tier) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "$tier",
                    // White when selected, normal text on the plain pill.
                    color = if (sel) colors.white else colors.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Shows a message on the plain card background, with only the text colored by tone; weight 1f
 * keeps long messages wrapping inside the row's width.
 */
@Composable
fun StoreBanner(message: String, tone: Color) {
    val colors = LocalAgakotiColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
            .background(colors.card)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = tone,
            fontSize = 13.sp,
        )
    }
}
