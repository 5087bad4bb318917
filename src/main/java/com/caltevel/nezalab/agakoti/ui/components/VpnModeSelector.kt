/*
 * Draws a two-cell Auto/Global toggle whose only state is the caller's `isGlobal` flag; taps
 * report the requested mode through `onChange` and the caller is expected to pass the new value
 * back. A primary-coloured indicator box slides between the two halves over 300 ms, while each
 * cell's icon and label cross-fade their tint over 200 ms. The indicator is drawn beneath the row
 * of cells inside one clipped, bordered box, so the labels stay visible on top of it.
 */
package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Auto / Global toggle.
 *
 * `Row` mirrors its child order under RTL, and `Modifier.offset` mirrors the
 * indicator's offset as well, so the indicator always sits under the selected cell.
 */
@Composable
fun VpnModeSelector(
    isGlobal: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAgakotiColors.current

    // The cells split the fixed 260 dp width evenly, so each is 130 dp wide, and the indicator
    // uses the same width to cover exactly one cell.
    val selectorWidth = 260.dp
    val cellWidth = selectorWidth / 2
    val height = 44.dp
    val shape = RoundedCornerShape(AgakotiDimens.smallRadius)

    // Auto maps to index 0 and Global to index 1; for example, isGlobal = true gives index 1 and
    // an offset of 130 dp, putting the indicator over the second cell.
    val targetIndex = when {
        !isGlobal -> 0
        else -> 1
    }
    val rawOffset: Dp = when (targetIndex) {
        0 -> 0.dp
        else -> cellWidth
    }
    // The offset is layout-direction aware, so the same value works in LTR and RTL.
    val animatedOffset by animateDpAsState(
        targetValue = rawOffset,
        animationSpec = tween(durationMillis = 300),
        label = "vpnModeOffset",
    )

    // Clipping comes before the background, so the background and the sliding indicator are cut to
    // the rounded shape; the border is then drawn along that same outline. TopStart alignment
    // makes the offset count from the start edge.
    Box(
        modifier = modifier
            .width(selectorWidth)
            .height(height)
            .clip(shape)
            .background(colors.background)
            .border(1.dp, colors.indicator, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Children of a Box are drawn in order, so this indicator must stay before the Row; moving
        // it after would paint over the icons and labels.
        Box(
            modifier = Modifier
                .offset(x = animatedOffset)
                .width(cellWidth)
                .fillMaxHeight()
                .background(colors.primary),
        )
        // The Row has the same size as the outer box, so each cell lines up with an indicator
        // position.
        Row(
            modifier = Modifier
                .width(selectorWidth)
                .height(height),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            ModeCell(
                label = stringResource(R.string.auto),
                icon = Icons.Outlined.Key,
                selected = !isGlobal,
                width = cellWidth,
                onClick = remember(isGlobal, onChange) { { if (isGlobal) onChange(false) } },
            )
            ModeCell(
                label = stringResource(R.string.global),
                icon = Icons.Outlined.VerifiedUser,
                selected = isGlobal,
                width = cellWidth,
                onClick = remember(isGlobal, onChange) { { if (!isGlobal) onChange(true) } },
            )
        }
    }
}

/**
 * One tappable half of the selector, with its icon and label centred and their shared tint
 * animated when selection changes.
 */
@Composable
private fun ModeCell(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    width: Dp,
    onClick: () -> Unit,
) {
    val colors = LocalAgakotiColors.current
    val white = colors.white
    // In dark themes the text colour is used as the unselected tint, otherwise the border colour;
    // the selected cell is always white over the primary fill.
    val unselectedText = if (colors.isDark) colors.text else colors.indicator
    val textColor by animateColorAsState(
        targetValue = if (selected) white else unselectedText,
        animationSpec = tween(durationMillis = 200),
        label = "modeCellTint",
    )
    Row(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given because the label next to the icon already provides the
        // text.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = textColor)
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            color = textColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
