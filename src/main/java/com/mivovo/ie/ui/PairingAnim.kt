/*
 * Draws an animated pairing dial with Compose. PairingDial owns a 2-second progress loop, a
 * 30-second rotation loop and a one-shot success animatable, and hands stage and failure to
 * drawing as State objects so they are read at draw time. The text labels are measured inside
 * drawWithCache. drawDial then paints, back to front: glows, a rotating spark field, a tick ring,
 * one arc and label per stage, the core disc with a glyph for the current state, and a burst late
 * in the success reveal. Every glyph function takes a center, a size multiplier and a phase, and
 * only draws.
 */
package com.mivovo.ie.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Animated pairing dial: four stage segments (Connect, Secure, Wi-Fi, Join)
 * around a core that shows the current stage, a success tick once all stages
 * are done, or a failure mark.
 */

/** Stage labels around the dial. */
private val STEPS = listOf("Connect", "Secure", "Wi-Fi", "Join")

/**
 * Full turn in radians, so a 0..1 phase times TAU gives the angle fed to sin and cos.
 */
private const val TAU = 6.2831855f

private val INK = Color(0xFFEEF2F7)
private val CYAN = Color(0xFF3FD8FF)    // connect
private val VIOLET = Color(0xFFA98BFF)  // secure
private val AMBER = Color(0xFFFFB547)   // wi-fi
private val MINT = Color(0xFF4DF2B8)    // join / success
private val RED = Color(0xFFFF5D6C)     // failure

/**
 * Indexed by stage in the same order as STEPS; stage 4 (all done) has no entry, so drawDial falls
 * back to MINT.
 */
private val TONES = listOf(CYAN, VIOLET, AMBER, MINT)

/**
 * Linear blend per channel, alpha included: f = 0 returns this colour, f = 1 returns b, and f =
 * 0.5 is halfway. Callers pass f in 0..1.
 */
private fun Color.mix(b: Color, f: Float) = Color(
    red = red + (b.red - red) * f,
    green = green + (b.green - green) * f,
    blue = blue + (b.blue - blue) * f,
    alpha = alpha + (b.alpha - alpha) * f,
)

/** Progress of t through [a, b], clamped to 0..1. */
private fun ph(t: Float, a: Float, b: Float): Float = ((t - a) / (b - a)).coerceIn(0f, 1f)

/**
 * stage counts completed steps and is clamped to 0..4, so 4 or more means done; failed marks the
 * step at index stage.
 */
@Composable
fun PairingDial(
    stage: Int,
    failed: Boolean = false,
    modifier: Modifier = Modifier.fillMaxWidth().height(290.dp),
) {
    val transition = rememberInfiniteTransition(label = "dial")
    // Repeats 0→1 linearly every 2000 ms and drives comets, pulses, blinks and the failure shake.
    val p = transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Restart),
        label = "p",
    )
    // Repeats 0→1 every 30 s; the spark field turns once and the tick ring turns twice the other
    // way per loop.
    val slow = transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(30_000, easing = LinearEasing), RepeatMode.Restart),
        label = "slow",
    )
    // Clamped here, so -1 becomes 0 and 7 becomes 4. Stage and failure are passed on as State and
    // read only inside onDrawBehind, so a change redraws without rebuilding the cached label
    // layouts.
    val stageState = rememberUpdatedState(stage.coerceIn(0, STEPS.size))
    val failedState = rememberUpdatedState(failed)
    // Success progress 0..1, remembered so it survives recomposition.
    val done = remember { Animatable(0f) }
    // 1800 ms success reveal once all stages are done; reset otherwise.
    LaunchedEffect(stage >= STEPS.size) {
        // The effect key is the completion boolean, so it restarts only when completion flips.
        // Dropping below 4 snaps back to 0, so a later completion replays the full 1800 ms reveal.
        if (stage >= STEPS.size) done.animateTo(1f, tween(1800, easing = LinearEasing))
        else done.snapTo(0f)
    }
    val measurer = rememberTextMeasurer()
    // The cache block reruns when the size changes, so Dial geometry and label layouts are rebuilt
    // only then and not on every frame.
    Spacer(modifier.drawWithCache {
        val dial = Dial(size)
        // Size is 12.5 × dial.u divided by density before converting to sp; with dial.u = 3 and
        // density 3 the labels are 12.5.sp.
        val labels = STEPS.map { text ->
            measurer.measure(
                text,
                TextStyle(
                    fontSize = (dial.u * 12.5f / density).sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.3.sp,
                ),
            )
        }
        // done.value is read here, so each animation frame of the reveal redraws.
        onDrawBehind {
            drawDial(dial, labels, progress = p, slow = slow,
                stageState, failedState, done = done.value)
        }
    })
}

/**
 * Draw order is paint order: later calls cover earlier ones.
 */
private fun DrawScope.drawDial(
    dial: Dial,
    labels: List<TextLayoutResult>,
    progress: State<Float>,
    slow: State<Float>,
    stageState: State<Int>,
    failedState: State<Boolean>,
    done: Float,
) {
    // State reads happen here, in the draw phase.
    val p = progress.value
    val sl = slow.value
    val stage = stageState.value
    val failed = failedState.value
    // Every length below is a design value multiplied by scale.
    val scale = dial.u
    val center = dial.c
    // Failure wins over completion; otherwise the tone is the current stage's colour, or MINT once
    // all four stages are done.
    val tone = when {
        failed -> RED
        stage < 4 -> TONES[stage]
        else -> MINT
    }

    // --- Ambient ground layer: core bloom. ---
    drawCircle(
        Brush.radialGradient(
            listOf(Color(0xFF0B1220).copy(alpha = 0.95f), Color(0xFF070B14).copy(alpha = 0.75f), Color.Transparent),
            center, 150f * scale,
        ), 150f * scale, center,
    )
    // A halo in the current tone, just inside the dark bloom, so the dial's tint follows state
    // changes.
    drawCircle(
        Brush.radialGradient(listOf(tone.copy(alpha = 0.20f), Color.Transparent),
            center, 140f * scale), 140f * scale, center,
    )

    // --- Slowly rotating particle field. ---
    rotate(360f * sl, pivot = center) {
        // For each spark, sx gives its angle as a fraction of a turn and offsets its twinkle
        // phase; sr pushes it out 14 units per unit of sr, enlarges it and mixes it toward INK.
        dial.sparks.forEach { (sx, sr) ->
            val rr = (112f + 14f * sr) * scale
            val ang = sx * TAU
            val x = center.x + cos(ang) * rr
            val y = center.y + sin(ang) * rr
            // Alpha factor between 0.35 and 1; with p = 0 and sx = 0 the sine is 0, giving 0.675.
            val twinkle = 0.35f + 0.65f * (0.5f + 0.5f * sin((p + sx * 3f) * TAU))
            drawCircle(
                tone.mix(INK, sr * 0.5f).copy(alpha = twinkle * 0.45f),
                (1.1f + sr * 1.2f) * scale, Offset(x, y),
            )
        }
    }

    // --- Outer tick ring, slowly counter-rotating. ---
    rotate(-sl * 720f, pivot = center) {
        // Sixty ticks 6° apart; every fifth (each 30°) is major, reaching 22 units in instead of
        // 19 and drawn brighter.
        for (i in 0 until 60) {
            val deg = i * 6f
            val major = i % 5 == 0
            drawLine(
                INK.copy(alpha = if (major) 0.22f else 0.10f),
                dial.at(deg, dial.r - 16f * scale), dial.at(deg, dial.r - if (major) 22f * scale else 19f * scale),
                strokeWidth = 1f * scale,
            )
        }
    }

    // --- Stage-progress segmented arc; active stage renders in-flight motion. ---
    val arcStroke = 9f * scale
    // Bounding square of the circle of radius dial.r, shared by every arc so all segments lie on
    // one circle.
    val topLeft = Offset(center.x - dial.r, center.y - dial.r)
    val arcSize = Size(dial.r * 2, dial.r * 2)
    for (i in 0 until STEPS.size) {
        val a0 = dial.start(i)
        val color = TONES[i]
        // Once done, each segment shifts to mint in turn.
        val conf = if (stage >= STEPS.size) ph(done, i * 0.100f, i * 0.100f + 0.250f) else 0f
        when {
            // Completed segments get a wide translucent stroke under a solid one, which reads as a
            // glow.
            stage >= STEPS.size || i < stage -> {
                val c = color.mix(MINT, conf)
                drawArc(c.copy(alpha = 0.35f), a0, dial.sweep, false, topLeft, arcSize,
                    style = Stroke(arcStroke * 2.2f, cap = StrokeCap.Round))
                drawArc(c, a0, dial.sweep, false, topLeft, arcSize,
                    style = Stroke(arcStroke, cap = StrokeCap.Round))
            }
            i == stage -> {
                val ac = if (failed) RED else color
                // On failure, a runs 0→1→0 twice per 2-second loop, so the fill alpha pulses
                // between 0.18 and 0.38.
                val a = if (failed) 0.5f + 0.5f * sin(2f * p * TAU) else 1f
                drawArc(ac.copy(alpha = 0.18f + 0.2f * a), a0, dial.sweep, false, topLeft, arcSize,
                    style = Stroke(arcStroke, cap = StrokeCap.Round)) // in-flight-segment fill
                if (!failed) {
                    // Comet head sweeping along the active segment.
                    val head = a0 + dial.sweep * FastOutSlowInEasing.transform((p * 1.15f) % 1f)
                    // Trail of up to 14 slices stepping 3° back from the head with linearly
                    // falling alpha. Each slice spans 3.2° so neighbours overlap without gaps, the
                    // break keeps the trail out of the previous segment, and Butt caps stop slices
                    // bulging.
                    for (k in 0 until 14) {
                        val d = head - k * 3f
                        if (d < a0) break
                        drawArc(ac.copy(alpha = 0.9f * (1f - k / 14f)), d - 3f, 3.2f, false, topLeft,
                            arcSize, style = Stroke(arcStroke, cap = StrokeCap.Butt))
                    }
                    // Round glow at the comet head, using the same degree angle on the arc radius.
                    val hp = dial.at(head, dial.r)
                    drawCircle(Brush.radialGradient(listOf(Color.White, ac.copy(alpha = 0.7f), Color.Transparent),
                        hp, 14f * scale), 14f * scale, hp)
                } else {
                    // Pulsing red glow on the failed segment.
                    drawArc(RED.copy(alpha = 0.35f * a), a0, dial.sweep, false, topLeft, arcSize,
                        style = Stroke(arcStroke * 2.4f, cap = StrokeCap.Round))
                }
            }
            else -> drawArc(INK.copy(alpha = 0.10f), a0, dial.sweep, false, topLeft, arcSize,
                style = Stroke(arcStroke * 0.55f, cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(4f * scale, 6f * scale)))) // remaining steps
        }
        val lp = dial.at(a0 + dial.sweep / 2, dial.r + 30f * scale)
        val lm = labels[i]
        // Label colour follows the arc: blending to mint when done, the stage colour when
        // completed, RED or INK for the current stage, and faded INK for the rest.
        val lc = if (stage >= STEPS.size) color.mix(MINT, conf)
        else if (i < stage) color
        else if (i == stage) if (failed) RED else INK
        else INK.copy(alpha = 0.35f)
        drawText(lm, lc, Offset(lp.x - lm.size.width / 2f, lp.y - lm.size.height / 2f))
    }

    // --- Core disc. ---
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFF17233A), Color(0xFF080D18)),
            Offset(center.x - 10f * scale, center.y - 14f * scale), dial.core * 1.3f),
        dial.core, center,
    )
    // Thin rim in the current tone.
    drawCircle(
        Brush.sweepGradient(listOf(tone, tone.copy(alpha = 0.20f), tone), center),
        dial.core, center, style = Stroke(1.6f * scale),
    )
    // Core content for the current state.
    when {
        // Failure is checked first, so a failed flag with stage 4 shows the failure mark over
        // fully completed arcs.
        failed -> fail(center, scale, p)
        stage >= STEPS.size -> tick(center, scale, done)
        stage == 0 -> connect(center, scale, p)
        stage == 1 -> secure(center, scale, p)
        stage == 2 -> wifi(center, scale, p)
        else -> join(center, scale, p)
    }

    // --- Success burst: particles fly outward and a ring expands. ---
    if (done > 0.45f) {
        // f runs 0→1 while done goes 0.45→1. Twenty-four particles sit 15° apart, offset 7°, and
        // move with easing from r + 10 to r + 50 units while shrinking from 2.6 to 1.2 and fading.
        // i % 3 / 2 gives mixes of 0, 0.5 and 1 toward CYAN.
        val f = ph(done, 0.45f, 1f)
        for (i in 0 until 24) {
            val dp = dial.at(i * 15f + 7f, dial.r + (10f + 40f * FastOutSlowInEasing.transform(f)) * scale)
            drawCircle(MINT.mix(CYAN, (i % 3) / 2f).copy(alpha = (1f - f) * 0.8f),
                (2.6f - 1.4f * f) * scale, dp)
        }
        drawCircle(MINT.copy(alpha = (1f - f) * 0.45f), dial.r + 18f * scale * f, center,
            style = Stroke(2f * scale))
    }
}

// ---- core glyphs -------------------------------------------------------------

private fun DrawScope.connect(c: Offset, u: Float, p: Float) {
    // Phone on the left, device on the right, bursts travelling between them.
    val phone = Offset(c.x - 24f * u, c.y)
    // loop is the device drawn on the right; phone is on the left.
    val loop = Offset(c.x + 22f * u, c.y)
    drawRoundRect(INK.copy(alpha = 0.90f), Offset(phone.x - 7f * u, phone.y - 12f * u),
        Size(14f * u, 24f * u), CornerRadius(3.5f * u), style = Stroke(1.8f * u))
    drawLine(INK.copy(alpha = 0.6f), Offset(phone.x - 2.5f * u, phone.y + 8f * u),
        Offset(phone.x + 2.5f * u, phone.y + 8f * u), 1.4f * u, cap = StrokeCap.Round)
    drawRoundRect(CYAN, Offset(loop.x - 11f * u, loop.y - 8f * u), Size(22f * u, 16f * u),
        CornerRadius(3.5f * u), style = Stroke(1.8f * u))
    // Activity dots on the device blink in turn.
    for (i in 0 until 4) {
        // (p·8).toInt() steps 0..7 every 250 ms, and only the dot with (step + i) % 4 == 0 is
        // bright: step 0 lights dot 0, step 1 lights dot 3, so the lit dot moves leftward.
        val a = if (((p * 8f).toInt() + i) % 4 == 0) 1f else 0.35f
        drawCircle(CYAN.copy(alpha = a), 1.4f * u, Offset(loop.x - 6f * u + i * 4f * u, loop.y + 3f * u))
    }
    // Signal bursts race phone → device.
    for (i in 0 until 3) {
        // Three bursts spaced a third of a cycle apart, moving 1.4 times per loop. x runs from
        // phone.x + 10 to loop.x − 12 units, and y lifts up to 9 units at mid-flight through
        // sin(π·u2).
        val u2 = (p * 1.4f + i / 3f) % 1f
        val bx = phone.x + 10f * u + (loop.x - phone.x - 22f * u) * u2
        val by = c.y - sin(u2 * PI.toFloat()) * 9f * u
        drawCircle(Brush.radialGradient(listOf(CYAN.copy(alpha = 0.95f), Color.Transparent),
            Offset(bx, by), 5f * u), 5f * u, Offset(bx, by))
    }
}

private fun DrawScope.secure(c: Offset, u: Float, p: Float) {
    // Symmetric shield from a point 22 units above center to one 23 below, with quadratic curves
    // rounding the lower sides.
    val shield = Path().apply {
        moveTo(c.x, c.y - 22f * u)
        lineTo(c.x + 18f * u, c.y - 14f * u)
        lineTo(c.x + 16f * u, c.y + 4f * u)
        quadraticBezierTo(c.x + 11f * u, c.y + 17f * u, c.x, c.y + 23f * u)
        quadraticBezierTo(c.x - 11f * u, c.y + 17f * u, c.x - 16f * u, c.y + 4f * u)
        lineTo(c.x - 18f * u, c.y - 14f * u)
        close()
    }
    drawPath(shield, Brush.verticalGradient(
        listOf(VIOLET.copy(alpha = 0.35f), VIOLET.copy(alpha = 0.08f)),
        startY = c.y - 22f * u, endY = c.y + 23f * u))
    drawPath(shield, VIOLET, style = Stroke(2f * u, join = StrokeJoin.Round))
    // Lock.
    drawRoundRect(INK, Offset(c.x - 6f * u, c.y - 1f * u), Size(12f * u, 10f * u), CornerRadius(2f * u))
    // A 180° sweep starting at 180° is the top half of the ellipse, forming the lock's shackle
    // above the body.
    drawArc(INK, 180f, 180f, false, Offset(c.x - 4.5f * u, c.y - 9f * u), Size(9f * u, 10f * u),
        style = Stroke(2f * u))
    // Scan line sweeping up and down over the shield.
    val scanY = c.y - 22f * u + 45f * u * (0.5f + 0.5f * sin(TAU * p))
    // scanY spans c.y − 22 to c.y + 23 units, the shield's full height, going up and down once per
    // loop.
    drawLine(
        Brush.horizontalGradient(listOf(Color.Transparent, VIOLET, Color.Transparent),
            c.x - 26f * u, c.x + 26f * u),
        Offset(c.x - 26f * u, scanY), Offset(c.x + 26f * u, scanY), 2f * u,
    )
}

private fun DrawScope.wifi(c: Offset, u: Float, p: Float) {
    // Signal fan lights up arc by arc as p advances.
    val node = Offset(c.x, c.y + 6f * u)
    // Steps 0..3 every 500 ms; arc i lights when i ≤ link, so zero, one, two, then three arcs are
    // lit.
    val link = (p * 4f).toInt() % 4
    drawCircle(AMBER, 3.2f * u, node)
    for (i in 1..3) {
        val r = (8f + i * 8f) * u
        val on = if (i <= link) AMBER else INK.copy(alpha = 0.2f)
        // Starting at 225° with a 90° sweep gives a fan centred straight up.
        drawArc(on, 225f, 90f, false, Offset(node.x - r, node.y - r), Size(r * 2, r * 2),
            style = Stroke(3f * u, cap = StrokeCap.Round))
    }
    // Small key glyph below the fan.
    val o = Offset(c.x, c.y + 22f * u)
    // Key made of a ring on the left, a shaft to the right and one short tooth hanging down.
    drawCircle(AMBER.copy(alpha = 0.9f), 3.4f * u, Offset(o.x - 6f * u, o.y), style = Stroke(1.6f * u))
    drawLine(AMBER.copy(alpha = 0.9f), Offset(o.x - 2.6f * u, o.y), Offset(o.x + 7f * u, o.y),
        1.6f * u, cap = StrokeCap.Round)
    drawLine(AMBER.copy(alpha = 0.9f), Offset(o.x + 5f * u, o.y), Offset(o.x + 5f * u, o.y + 3f * u),
        1.4f * u, cap = StrokeCap.Round)
}

private fun DrawScope.join(c: Offset, u: Float, p: Float) {
    // Device body with two antennas and blinking status dots.
    val body = Offset(c.x, c.y + 8f * u)
    drawLine(INK.copy(alpha = 0.8f), Offset(body.x - 12f * u, body.y - 7f * u),
        Offset(body.x - 16f * u, body.y - 22f * u), 2f * u, cap = StrokeCap.Round)
    drawLine(INK.copy(alpha = 0.8f), Offset(body.x + 12f * u, body.y - 7f * u),
        Offset(body.x + 16f * u, body.y - 22f * u), 2f * u, cap = StrokeCap.Round)
    drawRoundRect(MINT, Offset(body.x - 20f * u, body.y - 7f * u), Size(40f * u, 15f * u),
        CornerRadius(4f * u), style = Stroke(1.8f * u))
    for (i in 0 until 4) {
        // Steps 0..5 per loop; a dot is bright when (step + i) % 3 == 0, so at step 0 dots 0 and 3
        // light together.
        val on = if (((p * 6f).toInt() + i) % 3 == 0) 1f else 0.3f
        drawCircle(MINT.copy(alpha = on), 1.6f * u, Offset(body.x - 10f * u + i * 6.6f * u, body.y + 0.5f * u))
    }
    // Three expanding arcs rising above the body.
    for (i in 0 until 3) {
        // Three arcs a third of a cycle apart, centred 16 units above the body. Each grows from
        // radius 8 to 30 units and fades to 0 as it grows.
        val t = (p + i / 3f) % 1f
        val a = (8f + t * 22f) * u
        drawArc(MINT.copy(alpha = 0.7f * (1f - t)), 220f, 100f, false,
            Offset(body.x - a, body.y - 16f * u - a), Size(a * 2, a * 2),
            style = Stroke(1.8f * u, cap = StrokeCap.Round))
    }
}

private fun DrawScope.tick(c: Offset, u: Float, done: Float) {
    // The tick appears while done goes 0.2→0.6, so it starts after the segment recolour begins; at
    // done = 0.4, f = 0.5. Glow alpha and stroke length both follow f.
    val f = ph(done, 0.20f, 0.60f)
    drawCircle(Brush.radialGradient(listOf(MINT.copy(alpha = 0.45f * f), Color.Transparent),
        c, 50f * u), 50f * u, c)
    val path = Path().apply {
        moveTo(c.x - 17f * u, c.y + 1f * u)
        lineTo(c.x - 5f * u, c.y + 13f * u)
        lineTo(c.x + 19f * u, c.y - 12f * u)
    }
    val meas = PathMeasure().apply { setPath(path, false) }
    val partial = Path()
    // Copies the first eased fraction of the three-point path into partial, so the check mark
    // draws itself from its left end.
    meas.getSegment(0f, meas.length * FastOutSlowInEasing.transform(f), partial, true)
    drawPath(partial, MINT, style = Stroke(5f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun DrawScope.fail(c: Offset, u: Float, p: Float) {
    // Exclamation mark with a brief shake at the start of each cycle.
    val shake = if (p < 0.25f) sin(6f * p * TAU) * 1.4f * u else 0f
    // The shake runs during the first quarter of each loop (500 ms), with amplitude 1.4 units and
    // 1.5 oscillations; sin is 0 at p = 0.25, so it ends at rest.
    drawCircle(RED.copy(alpha = 0.18f), 26f * u, Offset(c.x + shake, c.y))
    drawLine(RED, Offset(c.x + shake, c.y - 13f * u), Offset(c.x + shake, c.y + 4f * u),
        4.5f * u, cap = StrokeCap.Round)
    drawCircle(RED, 2.8f * u, Offset(c.x + shake, c.y + 13f * u))
}
