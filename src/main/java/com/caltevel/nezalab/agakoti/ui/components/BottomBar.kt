/*
 * Draws a rounded, shadowed bottom navigation bar with one equal-width icon slot for each of the
 * Home, Signals and Profile tabs. The caller owns the selected tab: taps are only reported through
 * onSelect, and each slot's tint moves toward the primary colour once the caller passes that tab
 * back as selected. Each tab's title string doubles as its icon's content description.
 */
package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

@Composable
fun BottomBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAgakotiColors.current
    val shape = RoundedCornerShape(AgakotiDimens.radius)
    // Padding comes before shadow and clip so the rounded card sits inset from the screen edges.
    // Clip comes before background so the card colour follows the rounded corners. The 70dp height
    // applies inside the padding, so the bottom padding adds to the total height.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = AgakotiDimens.padding)
            .padding(bottom = AgakotiDimens.padding)
            .shadow(
                elevation = 18.dp,
                shape = shape,
                ambientColor = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.06f),
                spotColor = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.06f),
            )
            .clip(shape)
            .background(colors.card)
            .height(70.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // All three slots share selected and onSelect and differ only in tab and icon, so the
        // order of these calls sets the left-to-right order.
        BarIcon(MainTab.Home, selected, R.drawable.ic_mage_home, onSelect)
        BarIcon(MainTab.Signals, selected, R.drawable.ic_lucide_activity, onSelect)
        BarIcon(MainTab.Profile, selected, R.drawable.ic_lucide_user, onSelect)
    }
}

@Composable
private fun RowScope.BarIcon(
    tab: MainTab,
    selected: MainTab,
    iconRes: Int,
    onSelect: (MainTab) -> Unit,
) {
    val colors = LocalAgakotiColors.current
    // Inactive icons use the theme text colour in dark mode and a fixed dark colour otherwise, so
    // they stay distinct from the card.
    val inactive = if (colors.isDark) colors.text else Color(0xFF23213E)

    // The tint animates over 200 ms whenever selected changes; tapping Signals while Home is
    // selected fades Home to inactive while Signals fades to primary.
    val tint by animateColorAsState(
        targetValue = if (tab == selected) colors.primary else inactive,
        animationSpec = tween(200),
        label = "tabTint",
    )
    // Each slot gets weight 1 of the row, splitting its width evenly. Clickable comes before
    // padding, so the whole slot, including its 8dp padding, is the tap target.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable { onSelect(tab) }
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = stringResource(tab.titleRes),
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
    }
}

// String resource used as the tab's content description.
private val MainTab.titleRes: Int
    get() = when (this) {
        // The when has no else branch, so it must name every tab, and a new MainTab entry needs a
        // string mapped here.
        MainTab.Home -> R.string.home
        MainTab.Signals -> R.string.signals
        MainTab.Profile -> R.string.profile
    }
