/*
 * Draws a round power button that reports taps through onTap with no ripple. Its ring and hub use
 * the primary colour while connecting or connected, and the indicator colour otherwise. While
 * connecting, the ring layer spins without end, and a background-coloured bar turns with it. The
 * power icon eases between 0 and 180 degrees when the state changes.
 */
package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

@Composable
fun ConnectionButton(
    connecting: Boolean,
    connected: Boolean,
    enabled: Boolean = true,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAgakotiColors.current
    // One colour drives both the border and the hub, so the two always change together.
    val ring = if (connecting || connected) colors.primary else colors.indicator
    val gapColor = colors.background
    val transition = rememberInfiniteTransition(label = "spin")
    // One linear turn takes 1600 ms. Restarting at 360 lands on 0, which looks the same, so the
    // spin shows no jump.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )
    // Animates over 250 ms when the state flips instead of snapping.
    val iconRotation by animateFloatAsState(
        targetValue = if (connecting || connected) 0f else 180f,
        animationSpec = tween(250),
        label = "iconAngle"
    )
    val ringSize = 160.dp
    // The 144 dp hub is 8 dp smaller on each side than the ring. The 5 dp border is drawn inside
    // the outer box, so 3 dp of background shows between the stroke and the hub.
    val hubSize = ringSize - 16.dp
    val ringStroke = 5.dp

    // Remembered so the same source lives across recompositions. With indication null, taps give
    // no visual feedback.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(ringSize)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onTap,
            ),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(ringSize)
                .then(if (connecting) Modifier.rotate(angle) else Modifier),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(ringSize)
                    .border(ringStroke, ring, CircleShape)
            )
            // The bar is centred, so it crosses the ring at two opposite points. When not
            // connecting, the bar is absent and the ring is solid.
            if (connecting) {
                // Background-coloured bar cuts gaps into the spinning ring
                Box(
                    modifier = Modifier
                        .width(ringSize + 4.dp)
                        .height(ringStroke)
                        .background(gapColor)
                )
            }
        }

        // Drawn after the rotating layer, so the hub sits on top and does not spin.
        Box(
            modifier = Modifier
                .size(hubSize)
                .clip(CircleShape)
                .background(ring.copy(alpha = 0.85f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.PowerSettingsNew,
                contentDescription = stringResource(
                    if (connected) R.string.disconnect else R.string.connect
                ),
                modifier = Modifier
                    .size(50.dp)
                    .rotate(iconRotation),
                tint = colors.white
            )
        }
    }
}
