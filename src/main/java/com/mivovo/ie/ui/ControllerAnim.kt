/*
 * Draws a looping animated scene on a Compose canvas. An infinite transition drives one progress
 * value from 0 to 1 every 4600 ms, and drawScene reads it at draw time and passes it to helpers
 * for the sky, lamps, phone, controller case and beam. Each helper turns that value into its own
 * timing with segmentProgress (a clamped ramp) and pulse (a trapezoid), so the cycle plays in
 * order: the phone's ring and the beam come first, then the chip and the mark's packet, then
 * packets to the screws and LEDs, then the lamps and a sheen, and everything fades before the loop
 * restarts. All layout comes from a Geometry built from the canvas size inside drawWithCache, and
 * the helpers only read it.
 */
package com.mivovo.ie.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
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
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Looping animation of the controller: a phone, lamps on wires, the
 * controller case with its board, chip, screws and LEDs, and a beam,
 * all driven by a single progress value.
 *
 * Pure render, no business logic.
 */

// ── Palette ──────────────────────────────────────────────────────────────

private val SKY_TOP    = Color(0xFF141C2D)
private val SKY_BOTTOM = Color(0xFF06090F)
private val CASE_TOP   = Color(0xFF222C40)
private val CASE_BOTTOM= Color(0xFF0E131D)
private val CASE_SIDE  = Color(0xFF080B12)
private val PCB        = Color(0xFF0C1622)
private val STRIP      = Color(0xFF070A10)
private val SCREW      = Color(0xFF3C4960)
private val SLOT       = Color(0xFF141A26)
private val INK        = Color(0xFFEEF2F7)
private val CYAN       = Color(0xFF3FD8FF)
private val VIOLET     = Color(0xFFA98BFF)
private val AMBER      = Color(0xFFFFB547)
private val WARM_CORE  = Color(0xFFFFE6B3)
private val LED_OFF    = Color(0xFF223044)
private val WIRE       = Color(0xFF2A3446)

/**
 * Length of one full cycle. Every timing below is a fraction of it, so the sheen window 0.58..0.86
 * runs from about 2668 ms to 3956 ms.
 */
private const val DUR_MS      = 4600

/**
 * Linear blend of every channel, alpha included. f = 0 gives a, f = 1 gives b, and f = 0.5 of
 * LED_OFF and a hue lands halfway in each channel.
 */
private fun lerpColor(a: Color, b: Color, f: Float): Color = Color(
    red = a.red + (b.red - a.red) * f,
    green = a.green + (b.green - a.green) * f,
    blue = a.blue + (b.blue - a.blue) * f,
    alpha = a.alpha + (b.alpha - a.alpha) * f,
)
/** 0..1 ramp across [a, b], clamped — segment-local time for staggered moves. */
private fun segmentProgress(t: Float, a: Float, b: Float): Float =
    ((t - a) / (b - a)).coerceIn(0f, 1f)
/** Trapezoid: rises 0→1 over [a, a + up], falls 1→0 over [b - down, b]. */
private fun pulse(t: Float, a: Float, up: Float, b: Float, down: Float): Float =
    (segmentProgress(t, a, a + up)).coerceAtMost(1f - segmentProgress(t, b - down, b))

/**
 * With the default modifier the scene fills the width, has 8 dp of side padding and is 232 dp
 * tall. A caller's modifier replaces all of that, so it must supply its own size.
 */
@Composable
fun ControllerAnim(modifier: Modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).height(232.dp)) {
    // One transition with one animated float is the only time source. Every element derives its
    // timing from p, so all the parts stay in step.
    val key = rememberInfiniteTransition(label = "controller")
    // Linear 0→1 with Restart jumps straight back to 0. Elements stay seamless either because they
    // use full sine periods or because they are faded out by the end of the cycle.
    val p = key.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(DUR_MS, easing = LinearEasing), RepeatMode.Restart),
        label = "p",
    )
    // Spacer is only a blank surface to draw on. Geometry is built in the cache block, so it is
    // rebuilt only when the size or a state read there changes. The State itself is passed on
    // rather than its value, which defers the read to the draw phase, so each frame redraws
    // without recomposing.
    Spacer(modifier.drawWithCache { val g = Geometry(size); onDrawBehind { drawScene(g, p) } })
}

/**
 * The order of the steps decides what is painted on top: sky, grid, stars and glows first, then
 * lamps, phone, the bobbing controller and, last, the beam.
 */
internal fun DrawScope.drawScene(g: Geometry, pState: State<Float>) {
    val pv = pState.value
    val u = g.u
    // Everything up to the outer border is clipped to the stage shape.
    val clip = drawContext.size
    // The save is paired with the restore below. Everything drawn in between is clipped to
    // g.stagePath.
    drawContext.canvas.save()
    drawContext.transform.clipPath(g.stagePath)

    // ── Sky ─────────────────────────────────────────────────────────
    drawRect(
        brush = Brush.verticalGradient(
            listOf(SKY_TOP, SKY_BOTTOM), g.stage.top, g.stage.bottom,
        ),
        topLeft = g.stage.topLeft, size = g.stage.size,
    )

    // Perspective grid below the horizon.
    val horizonY = g.oy + u * 150f
    // Vanishing point that the vertical grid lines fan out from.
    val vp = Offset(g.ox + 170f * u, g.oy + 60f * u)
    val lines = 7
    for (i in 0 until lines) {
        // Squaring i/(lines-1) widens the spacing toward the bottom to suggest perspective. i = 0
        // lies on the horizon, i = 3 a quarter of the way down, i = 6 at the stage bottom.
        val yy = horizonY + (g.stage.bottom - horizonY) * (i / (lines - 1f)).let { it * it }
        drawLine(CYAN.copy(alpha = 0.05f), Offset(g.stage.left, yy), Offset(g.stage.right, yy), 1f)
    }
    for (i in -6..6) {
        // 13 lines, 46 units apart at the base. Each starts at 0.45 of its offset from vp.x on the
        // horizon and ends at 1.8 of that offset at the bottom, so for i = 1 the line runs from
        // 20.7 to 82.8 units right of vp.x.
        val bx = vp.x + i * 46f * u
        drawLine(
            CYAN.copy(alpha = 0.045f),
            Offset(vp.x + (bx - vp.x) * 0.45f, horizonY),
            Offset(bx + (bx - vp.x) * 0.8f, g.stage.bottom),
            strokeWidth = 1f,
        )
    }

    // Twinkling stars.
    g.stars.forEachIndexed { i, s ->
        val tw = 0.25f + 0.55f * (0.5f + 0.5f * sin((pv * 2f + i * 0.37f) * 2f * PI.toFloat()))
        // tw stays between 0.25 and 0.80 and completes two periods per cycle, so it matches at p =
        // 0 and p = 1. The i * 0.37 term puts each star at a different phase.
        drawCircle(INK.copy(alpha = 0.35f * tw), radius = u * 1.1f, center = s)
    }

    // Soft cyan/violet glow around the chip, plus a pulsing amber glow.
    val glowPulse = pulse(pv, 0.52f, 0.08f, 0.96f, 0.12f)
    val chipC = g.chipC
    drawCircle(
        brush = Brush.radialGradient(
            listOf(CYAN.copy(alpha = 0.16f), VIOLET.copy(alpha = 0.06f), Color.Transparent),
            center = chipC, radius = u * 150f,
        ),
        radius = u * 150f, center = chipC,
    )
    // Skipping the draw while glowPulse is 0 avoids building a gradient that would be fully
    // transparent.
    if (glowPulse > 0f) {
        val leds = g.pt(129f, 205f)
        drawCircle(
            brush = Brush.radialGradient(
                listOf(AMBER.copy(alpha = 0.12f * glowPulse), Color.Transparent),
                center = leds, radius = u * 130f,
            ),
            radius = u * 130f, center = leds,
        )
    }

    // ── Scene objects; the controller bobs gently ────────────────────
    val bob = sin(pv * 2f * PI.toFloat()) * 2.2f * u
    // Lamps and phone are not shifted. The controller moves by the whole bob and the beam by half
    // of it, so the beam partly follows the case.
    drawLamps(g, pv)
    drawPhone(g, pv)
    translate(top = bob) { drawController(g, pv) }
    drawBeam(g, pv, bob)

    // Ends the stage clip. The canvas size captured before clipping is then written back.
    drawContext.canvas.restore()
    drawContext.size = clip

    // Stage border.
    drawRoundRect(
        brush = Brush.linearGradient(
            listOf(CYAN.copy(alpha = 0.28f), VIOLET.copy(alpha = 0.18f)),
            g.stage.topLeft, g.stage.bottomRight,
        ),
        topLeft = g.stage.topLeft, size = g.stage.size,
        cornerRadius = CornerRadius(26f * u), style = Stroke(1.2f * u),
    )
}

/**
 * Draws in layers: shadow and glow under the case, the side and the face, then the circuitry
 * clipped to casePath, and last the rim, ring and blinking light drawn unclipped over the edge.
 */
private fun DrawScope.drawController(g: Geometry, p: Float) {
    val u = g.u
    val c = g.case

    // Underside drop shadow, squashed into an ellipse.
    val shadowC = Offset(c.center.x, c.bottom + 26f * u)
    // A vertical scale of 0.16 around shadowC flattens the 80-unit circle into a wide, low
    // ellipse.
    scale(1f, 0.16f, shadowC) {
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent),
                center = shadowC, radius = 80f * u,
            ),
            radius = 80f * u, center = shadowC,
        )
    }
    // Cyan glow beneath the case.
    val glowC = Offset(c.center.x, c.bottom + g.depth + 4f * u)
    scale(1f, 0.14f, glowC) {
        drawCircle(
            brush = Brush.radialGradient(
                listOf(CYAN.copy(alpha = 0.22f), VIOLET.copy(alpha = 0.06f), Color.Transparent),
                center = glowC, radius = 90f * u,
            ),
            radius = 90f * u, center = glowC,
        )
    }

    // Case side (depth).
    drawRoundRect(
        color = CASE_SIDE,
        topLeft = Offset(c.left, c.top + g.depth),
        size = c.size, cornerRadius = g.caseR,
    )
    // The face is drawn over the same rectangle shifted down by g.depth. Only the lower strip of
    // the side shows, which gives the case thickness.
    drawRoundRect(
        brush = Brush.verticalGradient(listOf(CASE_TOP, CASE_BOTTOM), c.top, c.bottom),
        topLeft = c.topLeft, size = c.size, cornerRadius = g.caseR,
    )

    // ── Inside the case: PCB and circuitry ──────────────────────────
    clipPath(g.casePath) {
        drawRoundRect(PCB, topLeft = g.pcb.topLeft, size = g.pcb.size, cornerRadius = CornerRadius(10f * u))
        // Dot grid 8 units apart, starting 5 units inside the PCB's top-left. The loops stop
        // before the right and bottom edges.
        var gx = g.pcb.left + 5f * u
        while (gx < g.pcb.right) {
            var gy = g.pcb.top + 5f * u
            while (gy < g.pcb.bottom) {
                drawCircle(CYAN.copy(alpha = 0.07f), 0.7f * u, Offset(gx, gy))
                gy += 8f * u
            }
            gx += 8f * u
        }

        // Traces to the LEDs.
        for (seg in g.toLed) {
            drawPath(
                seg, CYAN.copy(alpha = 0.16f),
                style = Stroke(1.1f * u, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        // Traces to the screws.
        for (seg in g.toScrew) {
            drawPath(
                seg, VIOLET.copy(alpha = 0.14f),
                style = Stroke(1.1f * u, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }

        // Data packets running along the traces, staggered per trace.
        for (i in 0 until 8) {
            // Screw packet i travels during 0.30 + 0.018i .. 0.44 + 0.018i, so the packets leave
            // one after another. The loop indexes toScrew, screwLen, toLed and ledLen 0..7, so
            // each needs at least eight entries.
            val ts = 0.018f * i
            val tRot = segmentProgress(p, ts + 0.3f, ts + 0.44f)
            // Packets are skipped at the very start and end of their window, so none sits parked
            // at either end of a trace.
            if (tRot in 0.001f..0.999f) {
                drawPacket(g.toScrew[i], FastOutSlowInEasing.transform(tRot) * g.screwLen[i], VIOLET, u)
            }
            val tlStart = i * 0.022f
            // LED packet i moves during 0.34 + 0.022i .. 0.47 + 0.022i. Eased progress times the
            // trace length gives the distance along the path.
            val tl = segmentProgress(p, 0.34f + tlStart, tlStart + 0.47f)
            if (tl in 0.001f..0.999f) {
                drawPacket(g.toLed[i], g.ledLen[i] * FastOutSlowInEasing.transform(tl), CYAN, u)
            }
        }

        drawRoundRect(STRIP, topLeft = g.strip.topLeft, size = g.strip.size, cornerRadius = CornerRadius(4f * u))

        // ── Screws, each glowing briefly as the wave passes ─────────
        g.screws.forEachIndexed { i, sc ->
            val ts = i * 0.018f
            // A screw flashes at 0.44 + 0.018i, the moment its packet's window closes. It peaks
            // 0.03 later and fades over 0.12 ending at 0.62 + 0.018i.
            val a = pulse(p, ts + 0.44f, 0.03f, ts + 0.62f, 0.12f)
            if (a > 0f) {
                drawCircle(
                    Brush.radialGradient(
                        listOf(VIOLET.copy(alpha = 0.5f * a), Color.Transparent),
                        center = sc, radius = 9f * u,
                    ),
                    radius = 9f * u, center = sc,
                )
            }
            // Head, then a diagonal slot 5.4 units wide and 3.2 units tall drawn over it.
            drawCircle(SCREW, 4.4f * u, sc)
            drawLine(
                SLOT,
                Offset(sc.x - 2.7f * u, sc.y + 1.6f * u),
                Offset(sc.x + 2.7f * u, sc.y - 1.6f * u),
                1.4f * u, cap = StrokeCap.Round,
            )
        }

        // ── The chip ────────────────────────────────────────────────
        val chipPulse = pulse(p, 0.22f, 0.08f, 0.62f, 0.2f)
        // The outline goes from 35%-alpha cyan at rest to full cyan at the peak of chipPulse
        // (0.30..0.42).
        val ink = lerpColor(CYAN.copy(alpha = 0.35f), CYAN, chipPulse)
        val cc = g.chipC
        val chip = Rect(cc.x - g.chipHalf, cc.y - g.chipHalf, cc.x + g.chipHalf, cc.y + g.chipHalf)

        // Bloom first so the solid body sits crisp on top of it.
        if (chipPulse > 0f) {
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(CYAN.copy(alpha = 0.35f * chipPulse), Color.Transparent),
                    center = g.chipC, radius = 34f * u,
                ),
                radius = 34f * u, center = g.chipC,
            )
        }
        // Pins on both sides, then the body and its outline.
        for (k in -2..2) {
            // Five pins per side, 5.2 units apart and centred on the chip, each 3 units long.
            val yy = cc.y + k * 5.2f * u
            drawLine(SCREW, Offset(chip.left - 3f * u, yy), Offset(chip.left, yy), 1.2f * u)
            drawLine(SCREW, Offset(chip.right, yy), Offset(chip.right + 3f * u, yy), 1.2f * u)
        }
        // The dark fill comes before the ink outline so the stroke stays visible on top.
        drawRoundRect(
            color = Color(0xFF090D15), topLeft = chip.topLeft, size = chip.size,
            cornerRadius = CornerRadius(5f * u),
        )
        drawRoundRect(
            color = ink, topLeft = chip.topLeft, size = chip.size,
            cornerRadius = CornerRadius(5f * u),
            style = Stroke(1.1f * u),
        )
        // The mark's packet runs during 0.24..0.40, while the chip is lit.
        drawIeMark(g.chipC, 20f * u, segmentProgress(p, 0.24f, 0.40f), chipPulse)

        // ── LEDs ────────────────────────────────────────────────────
        // They light up in turn, hue shifting from cyan to violet.
        g.leds.forEachIndexed { i, lc ->
            val a = pulse(p, 0.47f + i * 0.022f, 0.03f, 0.93f, 0.14f)
            // i / 7 spans cyan at index 0 to violet at index 7.
            val hue = lerpColor(CYAN, VIOLET, i / 7f)
            if (a > 0f) {
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(hue.copy(alpha = 0.75f * a), Color.Transparent),
                        center = lc, radius = 10f * u,
                    ),
                    radius = 10f * u, center = lc,
                )
            }
            // The body blends from LED_OFF to the hue as a rises, so an unlit LED still shows.
            drawCircle(lerpColor(LED_OFF, hue, a), radius = 3.2f * u, center = lc)
        }

        // Sheen sweeping across the case.
        val ts = segmentProgress(p, 0.58f, 0.86f)
        if (ts in 0.001f..0.999f) {
            // x moves from 60 units left of the case to 60 units right of it. The gradient runs
            // from x - 30 at the top to x + 10 at the bottom, which slants the band.
            val x = c.left - 60f * u + (c.width + 120f * u) * FastOutSlowInEasing.transform(ts)
            drawRect(
                brush = Brush.linearGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = 0.10f), Color.Transparent),
                    Offset(x - 30f * u, c.top), Offset(x + 10f * u, c.bottom),
                ),
                topLeft = c.topLeft, size = c.size,
            )
        }
    }

    // Rim (over the case, not clipped).
    drawRoundRect(
        brush = Brush.linearGradient(
            listOf(CYAN.copy(alpha = 0.7f), VIOLET.copy(alpha = 0.45f)),
            c.topLeft, c.bottomRight,
        ),
        topLeft = c.topLeft, size = c.size, cornerRadius = g.caseR,
        style = Stroke(1.3f * u),
    )
    // A ring expanding outward from the rim and fading.
    val tr = segmentProgress(p, 0.28f, 0.46f)
    if (tr in 0.001f..0.999f) {
        // The ring grows by up to 24 units as its alpha falls to 0. Its corner radius grows by the
        // same amount, so it stays concentric with the rim.
        val grow = 24f * u * FastOutSlowInEasing.transform(tr)
        drawRoundRect(
            CYAN.copy(alpha = 0.55f * (1f - tr)),
            topLeft = Offset(c.left - grow, c.top - grow), size = Size(c.width + 2 * grow, c.height + 2 * grow),
            cornerRadius = CornerRadius(g.caseR.x + grow), style = Stroke(1.8f * u),
        )
    }

    // Blinking amber light in the corner.
    val bp = Offset(c.right - 14f * u, c.bottom - 12f * u)
    // Two blinks per cycle. a ranges 0.45..1.0, so the light never goes fully dark.
    val a = 0.45f + 0.55f * (0.5f + 0.5f * sin(p * 2f * PI.toFloat() * 2f))
    drawCircle(
        Brush.radialGradient(listOf(AMBER.copy(alpha = 0.6f * a), Color.Transparent), center = bp, radius = 8f * u),
        radius = 8f * u, center = bp,
    )
    drawCircle(AMBER.copy(alpha = 0.55f + 0.45f * a), 2.4f * u, bp)
}

/**
 * Builds a fresh PathMeasure on every call. at is a distance along seg, not a fraction of it.
 */
private fun DrawScope.drawPacket(seg: Path, at: Float, col: Color, u: Float) {
    val pm = PathMeasure()
    pm.setPath(seg, false)
    val pos = pm.getPosition(at)
    drawCircle(
        Brush.radialGradient(listOf(col.copy(alpha = 0.95f), Color.Transparent), center = pos, radius = 6f * u),
        radius = 6f * u, center = pos,
    )
    drawCircle(Color.White.copy(alpha = 0.9f), 1.3f * u, pos)
}

// ── The IE logo mark ─────────────────────────────────────────────────────

/**
 * Draws the IE logo mark around [c], scaled to height [h]. While [run] is
 * between 0 and 1 a packet travels along the mark's pulse line; [glow]
 * brightens the amber dot's halo.
 */
fun DrawScope.drawIeMark(c: Offset, h: Float, run: Float, glow: Float) {
    // The mark's native coordinates are scaled so they span h. Under this transform, the mark
    // point (49.875, 50.35) lands exactly on c.
    val u = h / 69.3f
    val origin = Offset(c.x - 49.875f * u, c.y - 50.350002f * u)
    // The mark is drawn in its own coordinate frame, shifted and scaled.
    withTransform({
        translate(origin.x, origin.y)
        scale(u, u, Offset.Zero)
    }) {
        // The 40-unit oval is centred at (59, 60). A sweep of -320° from 3 o'clock goes
        // counter-clockwise and leaves a 40° gap just below that point.
        drawArc(
            brush = Brush.linearGradient(
                listOf(CYAN, VIOLET), start = Offset(29f, 34f), end = Offset(87f, 88f),
            ),
            startAngle = 0f, sweepAngle = -320f, useCenter = false,
            topLeft = Offset(39f, 40f), size = Size(40f, 40f),
            style = Stroke(10f, cap = StrokeCap.Round),
        )
        drawRoundRect(
            INK, topLeft = Offset(15.75f, 35f), size = Size(10.5f, 50f),
            cornerRadius = CornerRadius(5.25f),
        )
        // Mark.pulse is drawn as a stroke and also measured below for the moving packet.
        drawPath(
            Mark.pulse, INK,
            style = Stroke(5.5f, cap = StrokeCap.Round, join = StrokeJoin.Miter),
        )
        // Packet riding the pulse line.
        if (run in 0.001f..0.999f) {
            val pm = PathMeasure().also { it.setPath(Mark.pulse, false) }
            // Eased run times the path length places the packet along Mark.pulse.
            val pos = pm.getPosition(pm.length * FastOutSlowInEasing.transform(run))
            drawCircle(
                Brush.radialGradient(listOf(CYAN.copy(alpha = 0.95f), Color.Transparent), pos, 10f),
                radius = 10f, center = pos,
            )
        }
        // The halo's alpha runs from 0.4 to 0.8 as glow goes from 0 to 1.
        drawCircle(
            Brush.radialGradient(listOf(AMBER.copy(alpha = glow * 0.4f + 0.4f), Color.Transparent), Offset(21f, 22.5f), 18f),
            radius = 18f, center = Offset(21f, 22.5f),
        )
        drawCircle(AMBER, radius = 6.8f, center = Offset(21f, 22.5f))
    }
}

// ── Phone ────────────────────────────────────────────────────────────────

private fun DrawScope.drawPhone(g: Geometry, p: Float) {
    val u = g.u
    val slate = Color(0xFF05070C)

    val a = g.phone
    // A dark copy 4 units lower acts as the phone's shadow under the body.
    drawRoundRect(slate, topLeft = Offset(a.left, a.top + 4f * u), size = a.size, cornerRadius = g.phoneR)
    drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFF1B2335), Color(0xFF0B0F18)), a.top, a.bottom),
        topLeft = a.topLeft, size = a.size, cornerRadius = g.phoneR,
    )
    drawRoundRect(INK.copy(alpha = 0.18f), topLeft = a.topLeft, size = a.size, cornerRadius = g.phoneR, style = Stroke(1.1f * u))
    // Screen and speaker slot.
    val screen = Rect(a.left + 4f * u, a.top + 9f * u, a.right - 4f * u, a.bottom - 9f * u)
    drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFF15233A), Color(0xFF0E1526)), screen.top, screen.bottom),
        topLeft = screen.topLeft, size = screen.size, cornerRadius = CornerRadius(7f * u),
    )
    drawRoundRect(INK.copy(alpha = 0.25f), topLeft = Offset(a.center.x - 6f * u, a.top + 4f * u), size = Size(12f * u, 2f * u), cornerRadius = CornerRadius(1f * u))
    // The button sits 6 units above the screen centre.
    val tile = Offset(screen.center.x, screen.center.y - 6f * u)
    // A progress ring fills around the button, then a check mark appears.
    val halo = FastOutSlowInEasing.transform(segmentProgress(p, 0.02f, 0.30f))
    // The check fades in over 0.30..0.35, just as the ring completes, and fades out over the same
    // 0.86..0.96 window as the ring.
    val confirm = pulse(p, 0.30f, 0.05f, 0.96f, 0.10f)
    val fade = 1f - segmentProgress(p, 0.86f, 0.96f)
    drawCircle(INK.copy(alpha = 0.10f), 10f * u, tile, style = Stroke(2.2f * u))
    if (halo > 0f && fade > 0f) {
        drawArc(
            brush = Brush.sweepGradient(listOf(CYAN, VIOLET, CYAN), tile),
            startAngle = -90f, sweepAngle = 360f * halo, useCenter = false,
            topLeft = Offset(tile.x - 10f * u, tile.y - 10f * u), size = Size(20f * u, 20f * u),
            style = Stroke(2.2f * u, cap = StrokeCap.Round), alpha = fade,
        )
    }
    if (confirm > 0f) {
        val check = Path().apply {
            moveTo(tile.x - 4.5f * u, tile.y + 0.3f * u)
            lineTo(tile.x - 1.2f * u, tile.y + 3.6f * u)
            lineTo(tile.x + 5f * u, tile.y - 3.4f * u)
        }
        drawCircle(Brush.radialGradient(listOf(CYAN.copy(alpha = 0.35f * confirm), Color.Transparent), tile, 18f * u), radius = 18f * u, center = tile)
        drawPath(check, INK.copy(alpha = confirm), style = Stroke(2.2f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
    // Two text placeholder bars below the button.
    drawRoundRect(INK.copy(alpha = 0.22f), topLeft = Offset(screen.center.x - 13f * u, screen.center.y + 12f * u), size = Size(26f * u, 2.6f * u), cornerRadius = CornerRadius(1.3f * u))
    drawRoundRect(INK.copy(alpha = 0.12f), topLeft = Offset(screen.center.x - 9f * u, screen.center.y + 18f * u), size = Size(18f * u, 2.6f * u), cornerRadius = CornerRadius(1.3f * u))
}

// ── Beam ─────────────────────────────────────────────────────────────────

private fun DrawScope.drawBeam(g: Geometry, p: Float, bob: Float) {
    val u = g.u
    // Dashed beam with packets running along it, shown early in the cycle.
    val t = pulse(p, 0.00f, 0.05f, 0.38f, 0.10f)
    // Outside 0..0.38 nothing is drawn, and the return comes before the translate, so no shift is
    // left on the transform.
    if (t <= 0f) return
    // This shift and the opposite one at the end must stay paired. Otherwise later drawing in the
    // scene would be offset.
    with(drawContext.transform) { translate(top = bob * 0.5f) }
    drawPath(
        g.beam, CYAN.copy(alpha = t * 0.22f),
        style = Stroke(1.2f * u, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f * u, 5f * u), 0f), cap = StrokeCap.Round),
    )

    // Five packets cycling along the beam; the ones near the end stop
    // re-entering once the beam starts fading out.
    val scroll = p * 3.2f
    val pm = PathMeasure().also { it.setPath(g.beam, false) }
    repeat(5) { i ->
        val s = (scroll + i / 5f) % 1f
        if (p > 0.32f && s > 0.90f) return@repeat
        val pos = pm.getPosition(g.beamLen * s)
        // Brightness is full at the middle of the beam and half at either end. At s = 0.25 it is
        // 0.75 of t.
        val bright = t * (1f - 0.5f * abs(2f * s - 1f))
        drawCircle(
            Brush.radialGradient(listOf(lerpColor(CYAN, VIOLET, s).copy(alpha = 0.9f * bright), Color.Transparent), center = pos, radius = 6f * u),
            radius = 6f * u, center = pos,
        )
    }
    with(drawContext.transform) { translate(top = -bob * 0.5f) }
}

// ── Lamps ────────────────────────────────────────────────────────────────

private fun DrawScope.drawLamps(g: Geometry, p: Float) {
    val u = g.u

    // Wires are drawn first so the lamps sit on top of them.
    g.wires.forEach { seg ->
        drawPath(seg, WIRE, style = Stroke(1.4f * u, cap = StrokeCap.Round))
    }

    g.lamps.forEachIndexed { i, lc ->
        val on = pulse(p, 0.55f + i * 0.06f, 0.06f, 0.95f, 0.14f)
        if (on > 0f) {
            // Light cone below the lamp.
            val h = 34f * u
            // The cone widens from 20 units at the lamp to 60 units at 34 units below it.
            val cone = Path().apply {
                moveTo(lc.x - 10f * u, lc.y + 1f * u)
                lineTo(lc.x + 10f * u, lc.y + 1f * u)
                lineTo(lc.x + 30f * u, lc.y + h)
                lineTo(lc.x - 30f * u, lc.y + h)
                close()
            }
            drawPath(cone, Brush.verticalGradient(listOf(WARM_CORE.copy(alpha = 0.3f * on), AMBER.copy(alpha = 0.06f * on), Color.Transparent), startY = lc.y, endY = lc.y + h))
            // Light pool at the cone's floor, squashed into an ellipse.
            val floor = Offset(lc.x, lc.y + h)
            // A scale of 0.26 flattens the pool into an ellipse on the floor of the cone.
            scale(1f, 0.26f, floor) {
                drawCircle(
                    Brush.radialGradient(listOf(AMBER.copy(alpha = 0.45f * on), Color.Transparent), center = floor, radius = 36f * u),
                    radius = 36f * u, center = floor,
                )
            }
            drawCircle(
                Brush.radialGradient(listOf(WARM_CORE.copy(alpha = 0.6f * on), AMBER.copy(alpha = 0.2f * on), Color.Transparent), center = lc, radius = 24f * u),
                radius = 24f * u, center = lc,
            )
        }
        // Trapezoidal shade.
        val port = Path().apply {
            moveTo(lc.x - 4f * u, lc.y - 10f * u)
            lineTo(lc.x + 4f * u, lc.y - 10f * u)
            lineTo(lc.x + 12f * u, lc.y + 1f * u)
            lineTo(lc.x - 12f * u, lc.y + 1f * u)
            close()
        }
        drawPath(
            port, Brush.verticalGradient(listOf(Color(0xFF3A465C), Color(0xFF232C3D)), startY = lc.y - 10f * u, endY = lc.y + 1f * u),
        )
        // The bulb sits just below the shade and blends from grey to WARM_CORE as on rises.
        drawCircle(lerpColor(Color(0xFF3A4458), WARM_CORE, on), radius = 5f * u, center = Offset(lc.x, lc.y + 2.5f * u))
    }
}
