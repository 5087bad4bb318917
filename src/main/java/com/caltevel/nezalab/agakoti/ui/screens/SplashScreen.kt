/*
 * Draws an animated splash: a single 0-to-1 progress value runs linearly over 2500 ms, and each
 * visual effect reads its own slice of that timeline through interval plus an easing curve. Eight
 * colored particles orbit, spiral inward with filled trails and pulse rings, then the logo pops in
 * with an elastic scale and fades in. The completion callback is timed by a fixed delay rather
 * than by the animation finishing.
 */
package com.caltevel.nezalab.agakoti.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.R
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

private const val DurationMs = 2500

private val ParticlePrimary = Color(0xFFCA062B)
private val ParticleSecondary = Color(0xFF6F98CB)

@Composable
fun SplashScreen(
    modifier: Modifier = Modifier,
    onAnimationComplete: () -> Unit = {}
) {
    // The target starts at 0 and is set to 1 once by the effect below, which makes
    // animateFloatAsState run a single 0→1 tween.
    var progress by remember { mutableFloatStateOf(0f) }
    val splashProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(
            durationMillis = DurationMs,
            easing = LinearEasing
        ),
        label = "splashProgress"
    )

    // Keyed on Unit, so it runs once while the screen stays composed. The callback fires 200 ms
    // after the tween's nominal length, giving the last frame time to show.
    LaunchedEffect(Unit) {
        progress = 1f
        delay(DurationMs.toLong() + 200)
        onAnimationComplete()
    }

    // Uses the first 60% of the timeline and multiplies by 3, giving three full turns; e.g.
    // splashProgress 0.3 maps to 0.5, eases to 0.25, which is 0.75 of a turn.
    val orbitProgress = easeInQuad(
        interval(splashProgress, 0f, 0.6f)
    ) * 3f
    // The radius holds at full until 0.4 and collapses to zero by 0.7, so the particles spiral
    // inward while still orbiting between 0.4 and 0.6.
    val radiusMultiplier =
        1f - easeInCubic(interval(splashProgress, 0.4f, 0.7f))
    // Scale springs in between 0.65 and 0.9, overshooting past 1 before settling. maxOf keeps it
    // from going below zero.
    val logoScale =
        maxOf(0f, elasticOut(interval(splashProgress, 0.65f, 0.9f)))
    // Alpha reaches full at 0.8, before the scale has settled.
    val logoAlpha = easeIn(interval(splashProgress, 0.65f, 0.8f))

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier.size(200.dp),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawParticles(
                    orbitProgress = orbitProgress,
                    radiusMultiplier = radiusMultiplier
                )
            }

            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier
                    .size(160.dp)
                    .scale(logoScale)
                    .alpha(logoAlpha),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Maps the global progress onto a local 0..1 over [begin, end] and clamps it outside that range;
 * e.g. 0.5 over 0.4..0.7 gives 0.333. An empty or reversed range acts as a step at end.
 */
private fun interval(progress: Float, begin: Float, end: Float): Float {
    if (end <= begin) {
        return if (progress >= end) 1f else 0f
    }
    return ((progress - begin) / (end - begin)).coerceIn(0f, 1f)
}

/**
 * Returns exactly 0 and 1 at the ends, so the logo starts hidden and rests at full size.
 */
private fun elasticOut(value: Float): Float {
    if (value <= 0f) return 0f
    if (value >= 1f) return 1f

    return (
        2.0.pow(-10.0 * value.toDouble()) *
            sin((value * 10.0 - 0.75) * 2.0943951023931953) + 1.0
        ).toFloat()
}

private fun easeIn(value: Float): Float = value * value

private fun easeInCubic(value: Float): Float = value * value * value

private fun easeInQuad(value: Float): Float = value * value

private fun DrawScope.drawParticles(
    orbitProgress: Float,
    radiusMultiplier: Float
) {
    // Offsets of π/4 per index space the eight particles evenly around the circle.
    val particleCount = 8
    val centerX = size.width / 2f
    val centerY = size.height / 2f
    val center = Offset(centerX, centerY)
    // Sizes are in pixels of the 200 dp canvas, so the orbit scales with screen density.
    val maxRadius = size.width * 0.42f
    val currentRadius = maxRadius * radiusMultiplier

    repeat(particleCount) { index ->
        val angle = orbitProgress * 2f * PI.toFloat() + (PI.toFloat() / 4f) * index
        val particleColor = if (index % 2 == 0) ParticlePrimary else ParticleSecondary
        // Fades with the radius, from 0.9 at full orbit to 0 at the center.
        val opacity = (0.9f * radiusMultiplier).coerceIn(0f, 1f)
        val xPos = centerX + cos(angle) * currentRadius
        val yPos = centerY + sin(angle) * currentRadius

        // Trails are skipped once the radius drops to 10% or less.
        if (radiusMultiplier > 0.1f) {
            drawTrail(
                center = center,
                currentRadius = currentRadius,
                angle = angle.toDouble(),
                radiusMultiplier = radiusMultiplier,
                color = particleColor,
                opacity = opacity,
                particlePoint = Offset(xPos, yPos)
            )
        }

        drawCircle(
            color = particleColor.copy(alpha = opacity),
            radius = 5f * (1f + 2f * (1f - radiusMultiplier)),
            center = Offset(xPos, yPos)
        )

        // A ring shows only near the end of the collapse. Its radius goes from 0 at 0.15 to 7.5 px
        // at 0.05, and its alpha goes from 0.3 down to 0.1.
        if (radiusMultiplier in 0.05f..0.15f) {
            val pulseRadius = 15f * (0.15f - radiusMultiplier) / 0.1f
            drawCircle(
                color = particleColor.copy(
                    alpha = 0.3f * radiusMultiplier / 0.15f
                ),
                radius = pulseRadius,
                center = Offset(xPos, yPos),
                style = Stroke(width = 2f)
            )
        }
    }
}

private fun DrawScope.drawTrail(
    center: Offset,
    currentRadius: Float,
    angle: Double,
    radiusMultiplier: Float,
    color: Color,
    opacity: Float,
    particlePoint: Offset
) {
    // The trail's angular length, in radians, grows as the radius shrinks: 0.15 at full radius and
    // 0.42 at 0.1.
    val trailLength = 0.3 * (1.5 - radiusMultiplier)
    val startAngle = angle - trailLength
    // The trail starts on a circle at 90% of the radius, so it slants inward behind the particle.
    val trailStartRadius = currentRadius * 0.9f
    val trailStart = Offset(
        x = (center.x + trailStartRadius * cos(startAngle)).toFloat(),
        y = (center.y + trailStartRadius * sin(startAngle)).toFloat()
    )

    // The path follows the inner arc forward to the particle's angle, then a line out to the
    // particle, then the outer arc back. close() turns this into a filled band. arcTo takes
    // degrees, so the radian angles are converted.
    val trailPath = Path().apply {
        moveTo(trailStart.x, trailStart.y)
        arcTo(
            rect = Rect(
                offset = Offset(center.x - trailStartRadius, center.y - trailStartRadius),
                size = Size(trailStartRadius * 2f, trailStartRadius * 2f)
            ),
            startAngleDegrees = Math.toDegrees(startAngle).toFloat(),
            sweepAngleDegrees = Math.toDegrees(trailLength).toFloat(),
            forceMoveTo = false
        )
        lineTo(particlePoint.x, particlePoint.y)
        arcTo(
            rect = Rect(
                offset = Offset(center.x - currentRadius, center.y - currentRadius),
                size = Size(currentRadius * 2f, currentRadius * 2f)
            ),
            startAngleDegrees = Math.toDegrees(angle).toFloat(),
            sweepAngleDegrees = -Math.toDegrees(trailLength).toFloat(),
            forceMoveTo = false
        )
        close()
    }

    // The band is filled at 45% of the particle's opacity.
    drawPath(
        path = trailPath,
        color = color.copy(alpha = opacity * 0.45f)
    )
}
