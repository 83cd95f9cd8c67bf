/*
 * Draws an animated mark on a Compose Canvas. IeMarkHero holds a one-shot intro progress and two
 * endless linear clocks, and hands their current values to drawHero on every frame. drawHero turns
 * these three scalars into geometry. span maps a clock into a clamped 0..1 window, and blip turns
 * such a window into a rise-and-fall envelope. Each element reads its own window: the entrance
 * stages read intro, and the loop effects read t or spin and start only once intro reaches 1. When
 * system animations are off, intro starts at 1 and fixed clock values freeze a single still frame.
 */
package com.mivovo.ie.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Animated IE mark. One entrance draws the ring, the cloud arc, the stem,
 * the crossbar and the terminal node, then a loop carries the life: the pulse
 * trace re-fires, a sweep of light rakes the ring, photons relay out to the
 * orbiting nodes and light each one, and the terminal node flashes in amber.
 */
@Composable
fun IeMarkHero(modifier: Modifier = Modifier.size(168.dp)) {
    // ValueAnimator.areAnimatorsEnabled() is false when the system animator duration scale is
    // zero. remember reads it once, so a change to that setting is not seen until this composable
    // leaves composition and enters it again.
    val animating = remember { ValueAnimator.areAnimatorsEnabled() }
    // Starting at 1 when animations are off draws every entrance stage in full at once, and it
    // makes introDone true.
    val intro = remember { Animatable(if (animating) 0f else 1f) }
    LaunchedEffect(Unit) {
        // The Unit key runs the entrance once per entry into composition. The tween is linear over
        // 1100 ms because each stage applies its own easing inside its sub-window.
        if (animating) intro.animateTo(1f, tween(1100, easing = LinearEasing))
    }
    val loop = rememberInfiniteTransition(label = "ie mark")
    // t is the 3.6 s beat clock, and every loop window is a fraction of it: the trace runs 0 to
    // 0.30, the detonation 0.28 to 0.50, the aura 0.30 to 0.62, the relays 0.38 to 0.66 and the
    // ignitions end by 0.96.
    val t by loop.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(3_600, easing = LinearEasing), RepeatMode.Restart),
        label = "loop",
    )
    // spin is a separate 14 s clock for rotation and breathing, so the sweep and node positions
    // drift against the beats from one loop to the next.
    val spin by loop.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(14_000, easing = LinearEasing), RepeatMode.Restart),
        label = "spin",
    )
    val colors = HeroColors(Ie.text, Ie.cyan, Ie.violet, Ie.amber)
    // t, spin and intro.value are read inside the draw lambda, so they invalidate only drawing. In
    // the still frame, t = 0.2 puts the trace two thirds of the way along the crossbar (0.2 / 0.30
    // ≈ 0.67).
    Canvas(modifier) {
        drawHero(
            intro = intro.value,
            t = if (animating) t else 0.2f,
            spin = if (animating) spin else 0.1f,
            colors = colors,
        )
    }
}

// Beat helpers: map the loop into a phase window, with an optional envelope.
private fun span(t: Float, from: Float, to: Float): Float =
    ((t - from) / (to - from)).coerceIn(0f, 1f)

/**
 * span gives the clamped position in the window, and the envelope rises linearly to 1 at peak and
 * falls back to 0. For example, blip(t, 0.28, 0.50, 0.25) at t = 0.39 gives s = 0.5, which returns
 * 1 − 0.25 / 0.75 ≈ 0.67.
 */
private fun blip(t: Float, from: Float, to: Float, peak: Float = 0.25f): Float {
    val s = span(t, from, to)
    // Clamping folds every t outside the window onto 0 or 1, so this test makes the envelope
    // exactly zero before, at and after the window.
    if (s <= 0f || s >= 1f) return 0f
    return if (s < peak) s / peak else 1f - (s - peak) / (1f - peak)
}

// The crossbar is drawn along the mark's pulse path.
private val crossbar: Path
    get() = Mark.pulse

/**
 * Holds no state between calls, so each frame depends only on intro, t and spin. Things are drawn
 * back to front: aura, ring, sweep, nodes, then the glyph on top.
 */
private fun DrawScope.drawHero(intro: Float, t: Float, spin: Float, colors: HeroColors) {
    // The smaller side keeps the whole mark inside a non-square canvas, centred.
    val square = size.minDimension
    val cx = size.width / 2f
    val cy = size.height / 2f
    val center = Offset(cx, cy)
    // Scale the glyph to the orbit so the ring hugs it.
    val scale = square * 0.5f / 69.3f
    // Subtracting the scaled glyph point (49.875, 50.35) from the centre makes that point land on
    // the canvas centre after the transform.
    val glyphOrigin = Offset(cx - 49.875f * scale, cy - 50.350002f * scale)
    // This is the terminal node's glyph point (21, 22.5) mapped to the canvas by hand, because the
    // photons are drawn outside the withTransform block.
    val relayFrom = Offset(glyphOrigin.x + scale * 21f, glyphOrigin.y + scale * 22.5f)

    // Every loop effect is gated on this, so no beat overlaps the entrance.
    val introDone = intro >= 1f
    // spin × 4 gives four sine cycles per 14 s, one every 3.5 s. Beat sweeps 0..1 and lifts the
    // cyan alpha from 0.16 to 0.22.
    val beat = 0.5f + 0.5f * sin(6.2831855f * spin * 4f) // slow breathing pulse
    // The aura peaks at t = 0.30 + 0.20 × 0.32 = 0.364.
    val aura = if (introDone) blip(t, 0.30f, 0.62f, peak = 0.20f) else 0f

    // Ambient aura — breathes with the cloud and blooms warm at the reveal.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(colors.cyan.copy(alpha = 0.16f + beat * 0.06f), colors.violet.copy(alpha = 0.07f), Color.Transparent),
            center = center,
            radius = square * 0.5f,
        ),
        radius = square * 0.5f,
        center = center,
    )
    if (aura > 0f) {
        drawCircle(
            brush = Brush.radialGradient(
                listOf(colors.amber.copy(alpha = 0.12f * aura), Color.Transparent),
                center = center,
                radius = square * 0.42f,
            ),
            radius = square * 0.42f,
            center = center,
        )
    }

    // Cloud orbit — the faint ring draws in, and a bright wedge sweeps it.
    val ringR = square * 0.44f
    // The ring fades in over the last 65% of the intro. ringIn also scales the sweep alpha and the
    // node dots, so they appear with the ring.
    val ringIn = span(intro, 0.35f, 1f)
    drawCircle(
        color = colors.ink.copy(alpha = ringIn * 0.07f),
        radius = ringR,
        center = center,
        style = Stroke(width = 1.dp.toPx()),
    )
    // The arc spans sweepStart − 80° to sweepStart, so its leading edge sits at sweepStart. At
    // spin 0 that edge is at −90°, the top of the ring, and at spin 0.25 it is at 0°.
    val sweepStart = spin * 360f - 90f
    drawArc(
        brush = Brush.sweepGradient(
            listOf(
                Color.Transparent,
                colors.cyan.copy(alpha = 0f),
                colors.cyan.copy(alpha = ringIn * 0.55f),
                colors.violet.copy(alpha = ringIn * 0.80f),
            ),
            center = center,
        ),
        startAngle = sweepStart - 80f,
        sweepAngle = 80f,
        useCenter = false,
        topLeft = Offset(cx - ringR, cy - ringR),
        size = Size(ringR * 2f, ringR * 2f),
        style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round),
    )

    // Three orbiting nodes; each lights up in turn on the loop.
    val orbit = -spin * 360f * 1.6f
    // orbit is negative, so the nodes run the opposite way to the sweep at 1.6 times its rate.
    // They are 120° apart with a 30° offset, so at spin 0 they sit at 30°, 150° and 270°.
    repeat(3) { i ->
        val angle = Math.toRadians((orbit + 120f * i + 30f).toDouble())
        val node = Offset(
            cx + cos(angle).toFloat() * ringR,
            cy + sin(angle).toFloat() * ringR,
        )
        // A photon travels from the terminal node out to the orbit node just
        // before it ignites.
        val relayAt = 0.52f + i * 0.07f
        if (introDone) {
            // Each relay lasts 0.14 of the beat and ends at relayAt. For node 0 that is 0.38 to
            // 0.52.
            val relay = span(t, relayAt - 0.14f, relayAt)
            // The open bounds hide the photon whenever span has clamped, so it is never left
            // parked at the start or at the node.
            if (relay in 0.001f..0.999f) {
                // It interpolates towards the node's current position, so the photon follows a
                // node that is still moving.
                val photon = Offset(
                    relayFrom.x + (node.x - relayFrom.x) * relay,
                    relayFrom.y + (node.y - relayFrom.y) * relay,
                )
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(colors.cyan.copy(alpha = 0.85f), Color.Transparent),
                        center = photon,
                        radius = 5.dp.toPx(),
                    ),
                    radius = 5.dp.toPx(),
                    center = photon,
                )
            }
        }
        // Ignition begins exactly when the relay ends, handing the photon off to the glow. For
        // node 0 it runs 0.52 to 0.82 and peaks at 0.565.
        val ignite = if (introDone) blip(t, relayAt, relayAt + 0.30f, peak = 0.15f) else 0f
        // The dot radius grows from 3.4 dp to 5 dp at full ignition and is scaled by ringIn during
        // the entrance.
        val dotR = (3.4f + ignite * 1.6f).dp.toPx() * ringIn
        if (ignite > 0f) {
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(colors.cyan.copy(alpha = 0.45f * ignite), Color.Transparent),
                    center = node,
                    radius = 13.dp.toPx(),
                ),
                radius = 13.dp.toPx(),
                center = node,
            )
        }
        // The hue blends from violet to cyan with ignite. The second copy replaces the blended
        // alpha with 0.55..1, scaled by ringIn.
        drawCircle(
            color = lerp(colors.violet.copy(alpha = 0.55f), colors.cyan, ignite)
                .copy(alpha = (0.55f + 0.45f * ignite) * ringIn),
            radius = dotR,
            center = node,
        )
    }

    // Glyph, drawn in its own coordinate space scaled to the orbit.
    withTransform({ translate(glyphOrigin.x, glyphOrigin.y); scale(scale, scale, Offset.Zero) }) {
        val cloudIn = FastOutSlowInEasing.transform(span(intro, 0f, 0.45f))
        if (cloudIn > 0f) {
            // A negative sweep draws counterclockwise from 3 o'clock. At full reveal it covers
            // 320°, leaving a 40° gap.
            drawArc(
                brush = Brush.linearGradient(
                    listOf(colors.cyan, colors.violet),
                    start = Offset(29f, 34f),
                    end = Offset(87f, 88f),
                ),
                startAngle = 0f,
                sweepAngle = -320f * cloudIn,
                useCenter = false,
                topLeft = Offset(39f, 40f),
                size = Size(40f, 40f),
                style = Stroke(width = 10f, cap = StrokeCap.Round),
            )
        }

        // Stem rises, then the crossbar extends, then the node pops.
        val stemIn = FastOutSlowInEasing.transform(span(intro, 0.12f, 0.45f))
        if (stemIn > 0f) {
            // The bottom stays fixed at y = 85 while the top rises. At full height h is 50, so the
            // top reaches y = 35.
            val h = 50f * stemIn
            drawRoundRect(colors.ink, topLeft = Offset(15.75f, 85f - h), size = Size(10.5f, h), cornerRadius = CornerRadius(5.25f))
        }

        // The path is measured once per frame, and the bar reveal and the pulse trace share that
        // measurement.
        val barPath = crossbar
        val pathMeasure = PathMeasure().apply { setPath(barPath, false) }
        val barIn = FastOutSlowInEasing.transform(span(intro, 0.38f, 0.70f))
        if (barIn > 0f) {
            val seg = Path()
            // Draws the first barIn share of the path's length, so the bar extends from the start
            // of the path.
            pathMeasure.getSegment(0f, pathMeasure.length * barIn, seg, true)
            drawPath(seg, colors.ink, style = Stroke(width = 5.5f, cap = StrokeCap.Round, join = StrokeJoin.Miter))
        }

        // The pulse trace re-fires along the crossbar in the loop.
        if (introDone) {
            // The trace runs in the first 30% of each beat, ahead of the detonation.
            val trace = span(t, 0f, 0.30f)
            if (trace in 0.001f..0.999f) {
                val len = pathMeasure.length
                val cursor = FastOutSlowInEasing.transform(trace) * len
                val seg = Path()
                // The tail is 9 glyph units long and clamped at 0, so the segment is shorter at
                // first instead of starting before the path.
                pathMeasure.getSegment((cursor - 9f).coerceAtLeast(0f), cursor, seg, true)
                drawPath(seg, colors.cyan, style = Stroke(width = 5.5f, cap = StrokeCap.Round, join = StrokeJoin.Miter))
                // The glow marks the cursor's current point on the path.
                val head = pathMeasure.getPosition(cursor)
                drawCircle(
                    brush = Brush.radialGradient(listOf(colors.cyan.copy(alpha = 0.9f), Color.Transparent), center = head, radius = 8f),
                    radius = 8f,
                    center = head,
                )
            }
        }

        // Terminal node pops and flashes in amber on the loop beat.
        val dotIn = span(intro, 0.62f, 0.82f)
        // The dot pops over 0.62 to 0.82 of the intro, while the crossbar is still finishing at
        // 0.70.
        if (dotIn > 0f) {
            val nodeCenter = Offset(21f, 22.5f)
            // The detonation window 0.28 to 0.50 opens just before the trace ends at 0.30 and
            // peaks at 0.335.
            val detonate = if (introDone) blip(t, 0.28f, 0.50f, peak = 0.25f) else 0f
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(colors.amber.copy(alpha = 0.45f + 0.40f * detonate), Color.Transparent),
                    center = nodeCenter,
                    radius = 15f + 6f * detonate,
                ),
                radius = 15f + 6f * detonate,
                center = nodeCenter,
            )
            // The expanding ring grows from radius 7 to 37 while its alpha fades from 0.5 to 0.
            val ring = if (introDone) span(t, 0.30f, 0.70f) else 0f
            if (ring in 0.001f..0.999f) {
                drawCircle(
                    color = colors.amber.copy(alpha = (1f - ring) * 0.5f),
                    radius = 7f + 30f * ring,
                    center = nodeCenter,
                    style = Stroke(width = 1.3f),
                )
            }
            // EaseOutBack overshoots past 1, so the dot briefly exceeds 6.8 as it pops. A full
            // detonation adds 14%, to about 7.75.
            drawCircle(
                colors.amber,
                radius = 6.8f * EaseOutBack.transform(dotIn) * (1f + detonate * 0.14f),
                center = nodeCenter,
            )
        }
    }
}

/**
 * Blends each channel, alpha included, straight from the stored component values. f = 0 gives a
 * and f = 1 gives b.
 */
private fun lerp(a: Color, b: Color, f: Float): Color = Color(
    red = a.red + (b.red - a.red) * f,
    green = a.green + (b.green - a.green) * f,
    blue = a.blue + (b.blue - a.blue) * f,
    alpha = a.alpha + (b.alpha - a.alpha) * f,
)
