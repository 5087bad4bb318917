/*
 * Turns a remaining-day count and an expires-today flag into a label and a colour. Both functions
 * check the same cases in the same order, so they always agree.
 */
package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

@Composable
fun daysLeftLabel(daysLeft: Int, expiringToday: Boolean): String = when {
    // A positive count wins even when expiringToday is true. A count of 0 or below with the flag
    // false falls through to expired.
    daysLeft > 0 -> stringResource(R.string.days_left, daysLeft)
    expiringToday -> stringResource(R.string.account_expires_today)
    else -> stringResource(R.string.expired)
}

@Composable
fun daysLeftColor(daysLeft: Int, expiringToday: Boolean): Color {
    val colors = LocalAgakotiColors.current
    return when {
        daysLeft > 0 -> colors.green
        expiringToday -> colors.primary
        else -> colors.red
    }
}
