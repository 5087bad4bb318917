/*
 * Draws a fixed 300 dp wide, 44 dp tall segmented switch in which each tab shows an icon and a
 * title. The caller owns the selection: selectedIndex picks the highlight and tints, and a tap
 * only reports its index through onSelect. The highlight therefore moves only when the caller
 * passes back a new index. A filled block one segment wide then slides under the labels to that
 * segment over 300 ms.
 */
package com.caltevel.nezalab.agakoti.ui.components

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

@Composable
fun AuthSegmented(
    tabs: List<AuthTab>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalAgakotiColors.current
    val totalWidth = 300.dp
    // Every tab gets an equal share of the width, so two tabs give 150 dp each and three give 100
    // dp.
    val segmentWidth = totalWidth / tabs.size
    val shape = RoundedCornerShape(AgakotiDimens.smallRadius)
    // The highlight's left edge is segmentWidth times selectedIndex, so index 1 of two tabs puts
    // it at 150 dp. When the index changes, it glides there over 300 ms.
    val offset by animateDpAsState(
        targetValue = segmentWidth * selectedIndex,
        animationSpec = tween(durationMillis = 300),
        label = "segOffset"
    )
    // Clipping to the rounded shape trims the square corners of the sliding highlight at both
    // ends.
    Box(
        modifier = modifier
            .width(totalWidth)
            .height(44.dp)
            .clip(shape)
            .background(colors.background)
    ) {
        // Box children draw in order, so this outline sits under the highlight and the labels, and
        // the highlight covers it wherever it rests.
        Box(
            modifier = Modifier
                .matchParentSize()
                .border(1.dp, colors.indicator, shape)
        )
        Box(
            modifier = Modifier
                .offset(x = offset)
                .width(segmentWidth)
                .fillMaxHeight()
                .background(colors.primary)
        )
        Row(
            modifier = Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            tabs.forEachIndexed { index, tab ->
                val tint = if (index == selectedIndex) colors.white else colors.text.copy(alpha = 0.7f)
                // Each cell is as wide as the highlight, so the tap area lines up with the block
                // that slides under it.
                Row(
                    modifier = Modifier
                        .width(segmentWidth)
                        .fillMaxHeight()
                        .clickable { onSelect(index) }
                        .padding(horizontal = AgakotiDimens.padding),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The content description is null because the title text beside the icon
                    // already names the tab.
                    Icon(
                        painter = painterResource(tab.iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = tint
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = tab.title,
                        color = tint,
                        fontSize = AgakotiDimens.titleSmall,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
