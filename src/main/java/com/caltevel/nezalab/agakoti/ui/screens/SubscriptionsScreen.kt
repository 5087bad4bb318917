/*
 * Shows the current plan from plain values handed in by the caller, with back and store navigation
 * passed out as callbacks. The screen is the shared header, then a scrollable column holding a
 * rounded card of three label and value lines, followed by a full-width store button. The
 * days-left text and its colour both come from daysLeftLabel and daysLeftColor, which are given
 * the same daysLeft and expiringToday pair. The expiry date is shown exactly as it is given, with
 * no formatting here.
 */
package com.caltevel.nezalab.agakoti.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.components.daysLeftColor
import com.caltevel.nezalab.agakoti.ui.components.daysLeftLabel
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * The current plan: days left, expiry date and allowed devices, with a way to the store. A
 * missing date or device limit shows "-".
 */
@Composable
fun SubscriptionsScreen(
    daysLeft: Int,
    expiringToday: Boolean,
    expiryDate: String?,
    allowedDevices: Int?,
    onBack: () -> Unit,
    onOpenStore: () -> Unit,
) {
    val colors = LocalAgakotiColors.current
    // This padding applies on every side, so the header and the scrolling content share the same
    // inset.
    Column(modifier = Modifier.fillMaxSize().padding(AgakotiDimens.padding)) {
        ScreenHeader(stringResource(R.string.subscription), onBack)
        Spacer(Modifier.height(AgakotiDimens.padding))
        // Only the content below the header scrolls; the header stays fixed at the top.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Clipping comes before the background so the card colour takes the rounded shape, and
            // the inner padding comes after it so the text sits inside the coloured area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                    .background(colors.card)
                    .padding(AgakotiDimens.padding),
            ) {
                Text(stringResource(R.string.current_plan), color = colors.text, fontSize = AgakotiDimens.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(AgakotiDimens.padding * 0.6f))
                // The label and the colour are derived from the same two inputs, so the text and
                // its colour cannot disagree.
                PlanLine(stringResource(R.string.remaining_days), daysLeftLabel(daysLeft, expiringToday), daysLeftColor(daysLeft, expiringToday))
                PlanLine(stringResource(R.string.expiry_date), expiryDate ?: "-", colors.text)
                // Only a null limit shows "-"; a limit of 0 is shown as "0".
                PlanLine(stringResource(R.string.allowed_devices), allowedDevices?.toString() ?: "-", colors.text)
            }
            Spacer(Modifier.height(AgakotiDimens.padding))
            // The modifier order is clip, background, clickable and then padding, so the press
            // ripple stays within the rounded shape and the whole padded area responds to taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AgakotiDimens.radius))
                    .background(colors.primary)
                    .clickable(onClick = onOpenStore)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.other_plans), color = colors.white, fontSize = AgakotiDimens.titleMedium, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Draws one row of the plan card, with a dimmed label and a semibold value in the colour the
 * caller passes.
 */
@Composable
private fun PlanLine(label: String, value: String, valueColor: Color) {
    val colors = LocalAgakotiColors.current
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the label take all the free width, which pushes the value to the row's
        // end.
        Text(label, modifier = Modifier.weight(1f), color = colors.text.copy(alpha = 0.7f), fontSize = AgakotiDimens.body)
        Text(value, color = valueColor, fontSize = AgakotiDimens.body, fontWeight = FontWeight.SemiBold)
    }
}
