/*
 * Draws one selectable station row with a flag, a one-line name, a five-bar latency indicator and
 * a radio-style ring, all coloured from the theme read through LocalAgakotiColors. SignalRow lays
 * out the pieces and hands latencyMs to SignalBars and selected to RadioRing. Those private
 * helpers hold no state and only render what they are given. Taps reach onClick only while enabled
 * is true.
 */
package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * A row with the country flag, station name, signal bars and selection ring.
 */
@Composable
fun SignalRow(
    name: String,
    countryCode: String,
    latencyMs: Int?,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAgakotiColors.current
    // Clip comes before background and clickable, so the rounded shape bounds both the card fill
    // and the click ripple. Padding comes last, so it sits inside the clickable area and the whole
    // card, including its padding, responds to taps.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                .background(
                    color = colors.card,
                ).clickable(
                    enabled = enabled,
                    onClick = onClick,
                ).padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CountryFlag(
            countryCode = countryCode,
            width = 52.dp,
            height = 37.dp,
            cornerRadius = 5.dp,
        )

        Spacer(modifier = Modifier.width(AgakotiDimens.padding))

        // weight(1f) gives the name whatever width is left after the fixed-size flag, spacers,
        // bars and ring. A long name is then cut with an ellipsis instead of pushing the bars and
        // ring out of the row.
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = colors.text,
            fontSize = AgakotiDimens.titleMedium,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        Spacer(modifier = Modifier.width(8.dp))
        SignalBars(latencyMs = latencyMs, size = 25.dp)
        Spacer(modifier = Modifier.width(AgakotiDimens.padding / 2))
        RadioRing(selected = selected)
    }
}

@Composable
private fun RadioRing(selected: Boolean) {
    val colors = LocalAgakotiColors.current
    // The outer 24dp box reserves a fixed slot, and the 20dp ring is centred inside it.
    Box(
        modifier = Modifier.size(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
                Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .border(
                        width = 2.dp,
                        color =
                            if (selected) {
                                colors.primary
                            } else {
                                colors.indicator
                            },
                        shape = CircleShape,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // The 10dp filled dot is drawn only when selected. An unselected row shows just the
            // ring in the indicator colour.
            if (selected) {
                Box(
                    modifier =
                        Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(color = colors.primary),
                )
            }
        }
    }
}

@Composable
private fun SignalBars(
    latencyMs: Int?,
    size: Dp = 25.dp,
) {
    val colors = LocalAgakotiColors.current
    // Index of the highest lit bar; -1 lights none (unknown or very high latency).
    val level =
        when {
            // Null, zero or negative latency counts as unknown, so no bars light.
            latencyMs == null || latencyMs <= 0 -> -1
            // Thresholds are checked in ascending order, so the first match wins. For example, 250
            // ms fails < 200 and matches < 400, giving level 3, which lights four of the five
            // bars. Anything of 1500 ms or more falls to -1.
            latencyMs < 200 -> 4
            latencyMs < 400 -> 3
            latencyMs < 600 -> 2
            latencyMs < 900 -> 1
            latencyMs < 1500 -> 0
            else -> -1
        }
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Bar heights rise in fifths of size. With 25dp they are 5, 10, 15, 20 and 25dp.
        // Alignment.Bottom lines up their bases so they read as rising steps.
        for (index in 0 until 5) {
            // A bar is lit when its index is at most level. Level 0 lights only the shortest bar,
            // and level 4 lights all five.
            val active = index <= level
            Box(
                modifier =
                    Modifier
                        .width(5.dp)
                        .height((index + 1) / 5f * size)
                        .clip(RoundedCornerShape(2.dp))
                        .background(
                            color =
                                if (active) {
                                    colors.primary
                                } else {
                                    // Unlit bars are filled with the theme background colour.
                                    colors.background
                                },
                        ),
            )
        }
    }
}
