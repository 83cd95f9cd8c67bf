/*
 * Draws an animated scanner lens in Compose: a glass disc containing a tilted radar chart with a
 * rotating wedge, ghost device panels, found-signal markers linked to a central core, rising motes
 * and a progress HUD. DeviceScanner owns two looping animation phases and the clamped found count,
 * and passes them as State objects into a cached draw block. drawLens reads those states once per
 * frame and calls the disc, item, core, mote and HUD painters in back-to-front order inside the
 * lens clip. The bezel, tick ring and spark are then painted outside the clip.
 */
package com.mivovo.ie.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

// Animated device scanner: a glass lens holding a perspective radar disc, ghost device
// panels, found-signal markers linked to a central core, drifting motes and a HUD ring.

private const val TAU = 6.2831855f

// Palette
private val GLASS_IN = Color(0xFF13203A)
private val GLASS_OUT = Color(0xFF04070D)
private val INK = Color(0xFFEEF2F7)
private val CYAN = Color(0xFF3FD8FF)
private val VIOLET = Color(0xFFA98BFF)
private val MINT = Color(0xFF4DF2B8)
private val AMBER = Color(0xFFFFB547)

// Disc angles at which found signals appear, in order
private val FOUND_AT = floatArrayOf(0.30f, 2.85f, 1.15f, 2.00f, -0.50f, 3.65f)

/**
 * p completes one cycle every 3600 ms and drives every fast motion; slow completes one cycle every
 * 24000 ms and only turns the tick ring. found selects how many FOUND_AT entries are shown.
 */
@Composable
fun DeviceScanner(found: Int, modifier: Modifier = Modifier.size(264.dp)) {
    val t = rememberInfiniteTransition("scanner")
    val p = t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(3600, easing = LinearEasing), RepeatMode.Restart), label = "p"
    )
    val slow = t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(24000, easing = LinearEasing), RepeatMode.Restart), label = "slow"
    )
    // Clamping keeps the count within the six FOUND_AT entries that drawLens indexes, so 9 becomes
    // 6 and -2 becomes 0.
    val n = rememberUpdatedState(found.coerceIn(0, 6))  // read in draw only → no recompositions

    // The cache block reads no state, so the Lens is rebuilt only when the size changes. The
    // onDrawBehind lambda reads the states each frame, which only invalidates drawing.
    Spacer(modifier.drawWithCache {
        val g = Lens(size)
        onDrawBehind { drawLens(this, g, p, slow, n) }
    })
}

/**
 * Linear interpolation on each channel, alpha included, so t = 0 gives a and t = 1 gives b. For
 * example, mixing an alpha of 0.3 with an alpha of 1.0 at t = 0.5 gives an alpha of 0.65.
 */
private fun mix(a: Color, b: Color, t: Float): Color = Color(
    red = a.red + (b.red - a.red) * t,
    green = a.green + (b.green - a.green) * t,
    blue = a.blue + (b.blue - a.blue) * t,
    alpha = a.alpha + (b.alpha - a.alpha) * t
)

// ══════════════════════════════════════════════════════════════════════════════
// Lens render — glass body, clipped scene, bezel and rotating tick ring
// ══════════════════════════════════════════════════════════════════════════════

private fun drawLens(d: DrawScope, g: Lens, pS: State<Float>, slowS: State<Float>, nS: State<Int>) {
    // The State values are read here, inside the draw pass, so animation ticks redraw without
    // recomposing.
    val p = pS.value
    val slow = slowS.value
    val n = nS.value
    val u = g.u
    // The phase is turned into radians. For example, p = 0.25 gives a sweep of about 1.571 rad, a
    // quarter turn.
    val sweep = p * TAU

    // glass body
    d.drawCircle(
        brush = Brush.radialGradient(
            listOf(GLASS_IN, GLASS_OUT),
            center = Offset(g.c.x, g.c.y - 20f * u),
            radius = g.r
        ),
        radius = g.r,
        center = g.c
    )

    // Everything in this block is clipped to lensPath, so haze, disc, items and HUD cannot spill
    // past the glass. The bezel and ticks drawn after it are not clipped.
    d.clipPath(g.lensPath, clipOp = ClipOp.Intersect) {
        // soft violet and cyan haze inside the glass
        val violetAt = Offset(g.c.x - 40f * u, g.c.y - 50f * u)
        d.drawCircle(
            brush = Brush.radialGradient(
                listOf(VIOLET.copy(alpha = 0.16f), Color.Transparent),
                center = violetAt,
                radius = 110f * u
            ),
            radius = 110f * u,
            center = violetAt
        )
        val cyanAt = Offset(g.c.x + 50f * u, g.c.y + 30f * u)
        d.drawCircle(
            brush = Brush.radialGradient(
                listOf(CYAN.copy(alpha = 0.14f), Color.Transparent),
                center = cyanAt,
                radius = 120f * u
            ),
            radius = 120f * u,
            center = cyanAt
        )

        // The disc is painted first so panels, markers and the core cover its rings and wedge.
        drawDisc(d, g, p, sweep)

        // ghost panels (kind 0) and found signals (kind 1), sorted back to front;
        // those behind the core are painted before it, the rest after it
        val items = buildList<Triple<Float, Int, Pair<Float, Int>>> {
            // Each entry holds a sort key sin(angle), an item kind (0 ghost, 1 found) and a pair
            // of angle with either the ghost's kind or the signal's index. For example, FOUND_AT
            // 2.00 has a key of about 0.91 (front), and 3.65 has a key of about -0.49 (back).
            for ((a, kind) in g.ghosts) add(Triple(sin(a), 0, a to kind))
            for (i in 0 until n) {
                val a = FOUND_AT[i]
                add(Triple(sin(a), 1, a to i))
            }
        }.sortedBy { it.first }
        // partition keeps the sorted order in both lists. A key of exactly 0 goes to the front
        // list.
        val (back, front) = items.partition { it.first < 0f }
        for (item in back) drawItem(d, g, item, p, sweep)
        // The core sits between the two halves, so far items are hidden behind it and near items
        // overlap it.
        drawCore(d, g, p, n)
        for (item in front) drawItem(d, g, item, p, sweep)
        // Motes and HUD are painted last so they stay on top of every item.
        drawMotes(d, g, p)
        drawHud(d, g, p, n)
    }

    // bezel ring
    val rimInset = 6f * u
    // The sweep gradient rotates around g.c, and its last stop repeats CYAN so the colour closes
    // without a seam.
    d.drawCircle(
        brush = Brush.sweepGradient(listOf(CYAN, VIOLET, CYAN.copy(alpha = 0.4f), CYAN), g.c),
        radius = g.r - rimInset,
        center = g.c,
        style = Stroke(width = u * 1.6f)
    )

    // slowly rotating tick ring, every sixth tick a major one
    d.rotate(360f * slow, pivot = g.c) {
        // 72 ticks are 5° apart; i % 6 makes 12 major ticks, one every 30°.
        for (i in 0 until 72) {
            val a = i * TAU / 72
            val major = i % 6 == 0
            // Major ticks reach 4u inward against 2.5u for minor ones; all ticks end 0.5u past the
            // rim.
            val rIn = g.r - (if (major) 4f else 2.5f) * u
            val rOut = g.r + 0.5f * u
            d.drawLine(
                (if (major) CYAN else INK).copy(alpha = if (major) 0.7f else 0.22f),
                Offset(g.c.x + cos(a) * rIn, g.c.y + rIn * sin(a)),
                Offset(g.c.x + cos(a) * rOut, g.c.y + rOut * sin(a)),
                strokeWidth = (if (major) 1.4f else 1f) * u
            )
        }
    }

    // spark on the bezel following the sweep
    val spark = Offset(
        g.c.x + (g.r - rimInset) * cos(sweep),
        g.c.y + (g.r - rimInset) * sin(sweep)
    )
    // The spark uses sweep directly, not the slow rotation, so it circles once per p cycle on the
    // inset bezel radius.
    d.drawCircle(
        brush = Brush.radialGradient(
            listOf(CYAN.copy(alpha = 0.9f), Color.Transparent),
            center = spark,
            radius = 8f * u
        ),
        radius = 8f * u,
        center = spark
    )
}

private fun drawDisc(d: DrawScope, g: Lens, p: Float, sweep: Float) {
    val u = g.u

    // concentric rings + radials = the fixed radar chart the panels live on
    for ((i, k) in listOf(0.28f, 0.52f, 0.76f, 1.0f).withIndex()) {
        // Ring alpha grows outward: 0.10, 0.16, 0.22 and 0.28 for the four scale factors.
        d.drawOval(
            CYAN.copy(alpha = 0.10f + i * 0.060f),
            topLeft = Offset(g.disc.x - g.rx * k, g.disc.y - g.ry * k),
            size = Size(2 * g.rx * k, 2 * g.ry * k),
            style = Stroke(width = u * 1.0f)
        )
    }
    // 16 spokes 22.5° apart run from 12% of the disc radius to the rim, leaving the centre clear.
    for (s in 0 until 16) {
        val a = TAU * s / 16
        d.drawLine(
            CYAN.copy(alpha = 0.07f), g.on(a, 0.12f), g.on(a, 1.0f),
            strokeWidth = u * 0.8f
        )
    }

    // ── radar wedge: tapered trail + hot leading edge ─────────────────────
    for (i in 0 until 18) {
        // Each slice starts 0.04 rad behind the previous one but spans 0.05 rad, so neighbouring
        // slices overlap by 0.01 rad.
        val a = sweep - i * 0.040f
        val t = 1f - i / 18f
        val wedge = Path().apply {
            moveTo(g.disc.x, g.disc.y)
            lineTo(g.on(a, 1f).x, g.on(a, 1f).y)
            lineTo(g.on(a - 0.05f, 1f).x, g.on(a - 0.05f, 1f).y)
            close()
        }
        // Alpha falls quadratically along the trail: slice 0 has 0.30, and slice 9 (t = 0.5) has
        // 0.075.
        d.drawPath(wedge, CYAN.copy(alpha = 0.30f * t * t))
    }
    // The leading edge fades from faint at the disc centre to full cyan at the rim.
    d.drawLine(
        Brush.linearGradient(
            listOf(CYAN.copy(alpha = 0.10f), CYAN),
            start = g.disc, end = g.on(sweep, 1f)
        ),
        g.disc, g.on(sweep, 1f), strokeWidth = u * 1.6f, cap = StrokeCap.Round
    )

    // sonar ping expanding from the disc centre to the rim
    val pp = (p * 2f) % 1f
    // pp runs twice per p cycle. At p = 0.75, pp = 0.5, so the ring is half the disc size with
    // alpha 0.225.
    d.drawOval(
        CYAN.copy(alpha = (1f - pp) * 0.45f),
        topLeft = Offset(g.disc.x - g.rx * pp, g.disc.y - g.ry * pp),
        size = Size(2 * g.rx * pp, 2 * g.ry * pp),
        style = Stroke(width = u * 1.6f)
    )
}

/**
 * The second Triple value is the item kind chosen in drawLens, not a depth. The last pair holds
 * the angle and either a ghost kind or a signal index.
 */
private fun drawItem(d: DrawScope, g: Lens, item: Triple<Float, Int, Pair<Float, Int>>, p: Float, sweep: Float) {
    val u = g.u
    // zDepth 0 = ghost panel near the rim, 1 = found signal
    val (_, zDepth, fi) = item
    val (a, i) = fi
    // Ghost panels sit farther out (0.86 of the disc radius) than found signals (0.60).
    val pos = g.on(a, if (zDepth == 0) 0.86f else 0.60f)
    // depth: 0 = far side of the disc, 1 = near side
    val depth = (sin(a) + 1f) / 2f
    // k scales each item's size: a = -π/2 gives depth 0 and k 0.75, and a = π/2 gives depth 1 and
    // k 1.0.
    val k = 0.75f + depth * 0.25f

    if (zDepth == 0) {
        // ── ghost panel: lights up as the beam passes ─────────────────────
        var beam = (sweep - a) % TAU; if (beam < 0) beam += TAU
        // beam is how far the sweep has moved past the panel, wrapped into 0..TAU because Kotlin's
        // % keeps the sign of the dividend. hit falls from 1 to 0 over 1.10 rad; for example, beam
        // = 0.55 gives 0.5.
        val hit = if (beam < 1.10f) 1f - beam / 1.10f else 0f
        // Here i is the ghost's kind from Lens.ghosts, so the phase offset is a quarter cycle per
        // kind value.
        val lift = sin((p + i * 0.25f) * TAU) * 3f * u   // each panel bobs on its own phase
        // foot is where the glyph is centred, raised 30u plus the bob and shrunk by k on the far
        // side.
        val foot = Offset(pos.x, pos.y - (30f * u + lift) * k)

        // shadow on the disc + dashed stem
        d.drawOval(
            CYAN.copy(alpha = 0.10f + 0.35f * hit),
            topLeft = Offset(pos.x - 12f * u * k, pos.y - 4f * u * k),
            size = Size(24f * u * k, 8f * u * k)
        )
        d.drawLine(
            CYAN.copy(alpha = 0.18f + 0.40f * hit), pos, foot, strokeWidth = u * 1f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f * u, 3f * u))
        )
        // The glow is skipped once the beam has moved more than 1.10 rad past the panel.
        if (hit > 0f) {
            d.drawCircle(
                Brush.radialGradient(listOf(CYAN.copy(alpha = 0.55f * hit), Color.Transparent), center = foot, radius = 22f * u * k),
                radius = 22f * u * k, center = foot
            )
        }
        // The kind picks the glyph shape, and the colour moves from faint cyan toward INK as hit
        // rises.
        drawGlyph(d, i, foot, 11f * u * k, mix(CYAN.copy(alpha = 0.30f), INK, 0.9f * hit), hit)

        // ring the panel right after the wedge swept it
        if (hit > 0.6f) {
            // t goes from 0 at hit = 1 to 1 at hit = 0.6. Over the first 0.44 rad after the sweep,
            // the ring grows from 8u to 24u (times k) while its alpha falls from 0.6 to 0.
            val t = (1f - hit) / 0.4f
            d.drawCircle(
                CYAN.copy(alpha = 0.6f * (1f - t)), radius = (8f + 16f * t) * u * k,
                center = foot, style = Stroke(width = u * 1.2f)
            )
        }
    } else {
        // ── found signal: marker above the disc, linked to the core ───────
        val top = Offset(pos.x, pos.y - 24f * u * k)
        // pulse stays in 0..1, cycles twice per p, and is offset by 0.3 of a cycle per signal
        // index.
        val pulse = 0.5f + 0.5f * sin((p * 2f + i * 0.3f) * TAU)

        // signal arc from the marker to the core's edge, bowed sideways
        val dx = top.x - g.core.x
        val dy = top.y - g.core.y
        // The length is floored at 1 so the division below cannot blow up when the marker sits on
        // the core centre.
        val dn = sqrt(dx * dx + dy * dy).coerceAtLeast(1f)
        // arm is the point 23u from the core centre toward the marker, just outside the 22u core
        // radius drawn by drawCore.
        val arm = Offset(g.core.x + dx / dn * 23f * u, g.core.y + dy / dn * 23f * u)
        // The control point is the chord midpoint shifted 14u sideways. Because of abs(dx), its
        // vertical shift is always upward, whichever side the marker is on.
        val arc = Path().apply {
            moveTo(top.x, top.y)
            quadraticBezierTo(
                (top.x + arm.x) / 2f + (dy / dn) * 14f * u,
                (top.y + arm.y) / 2f - abs(dx) / dn * 14f * u,
                arm.x, arm.y
            )
        }
        d.drawPath(arc, MINT.copy(alpha = 0.45f), style = Stroke(width = u * 1.4f, cap = StrokeCap.Round))
        // A new PathMeasure is built for every signal on every frame, because the arc moves with
        // the layout and phase.
        val pm = PathMeasure().apply { setPath(arc, false) }
        for (s in 0 until 3) {    // three packets travel along the arc, phase-shifted per signal
            // Packets are a third of the arc apart, make 1.5 trips per p cycle, and are offset by
            // 0.17 per signal index.
            val t = (p * 1.5f + s / 3f + i * 0.17f) % 1f
            val pk = pm.getPosition(pm.length * t)
            d.drawCircle(
                Brush.radialGradient(listOf(MINT.copy(alpha = 0.9f), Color.Transparent), center = pk, radius = 5f * u),
                radius = 5f * u, center = pk
            )
        }

        // shadow, stem and pulsing marker
        d.drawOval(
            MINT.copy(alpha = 0.30f),
            topLeft = Offset(pos.x - 13f * u * k, pos.y - 4.5f * u * k),
            size = Size(26f * u * k, 9f * u * k)
        )
        // The stem joins the disc point to the raised marker. The glow, ring and core dots that
        // follow are layered outward-in.
        d.drawLine(MINT.copy(alpha = 0.5f), pos, top, strokeWidth = u * 1.2f)
        d.drawCircle(
            Brush.radialGradient(listOf(MINT.copy(alpha = 0.55f), Color.Transparent), center = top, radius = 20f * u),
            radius = 20f * u, center = top
        )
        // The ring radius swings between 9u and 12u (times k) and brightens in step with pulse.
        d.drawCircle(MINT.copy(alpha = 0.35f + 0.4f * pulse), radius = (9f + 3f * pulse) * u * k, center = top, style = Stroke(width = u * 1.4f))
        d.drawCircle(MINT, radius = 4.6f * u * k, center = top)
        d.drawCircle(Color.White, radius = 1.8f * u * k, center = top)
    }
}

// Small device glyphs drawn on the ghost panels
private fun drawGlyph(d: DrawScope, kind: Int, c: Offset, s: Float, col: Color, hit: Float) {
    // The stroke is at least one pixel wide, so tiny glyphs stay visible.
    val st = Stroke(width = max(1f, s * 0.14f), cap = StrokeCap.Round)
    // Kinds 0 to 2 pick a chassis glyph; any other value falls through to the ring glyph.
    when (kind) {
        0 -> {  // chassis + two rows of LEDs
            d.drawRoundRect(col, Offset(c.x - s, c.y - s * 0.62f), Size(2 * s, s * 1.24f), CornerRadius(s * 0.22f), style = st)
            for (i in 0 until 4) d.drawCircle(col, s * 0.10f, Offset(c.x - s * 0.6f + i * s * 0.4f, c.y - s * 0.32f))
            for (i in 0 until 4) d.drawCircle(mix(col, MINT, hit), s * 0.11f, Offset(c.x - s * 0.6f + i * s * 0.4f, c.y + s * 0.30f))
        }
        1 -> {  // chassis + node grid
            d.drawRoundRect(col, Offset(c.x - s, c.y - s * 0.62f), Size(2 * s, s * 1.24f), CornerRadius(s * 0.22f), style = st)
            for (row in 0 until 6) for (col2 in 0 until 2) {
                // Only nodes where row + col2 is odd take AMBER as hit rises, giving a
                // checkerboard of lit nodes.
                val node = mix(col, AMBER, hit * ((row + col2) % 2))
                d.drawCircle(node, s * 0.09f, Offset(c.x - s * 0.70f + row * s * 0.28f, c.y - s * 0.18f + col2 * s * 0.36f))
            }
        }
        2 -> {  // chassis + three slots
            d.drawRoundRect(col, Offset(c.x - s, c.y - s * 0.62f), Size(2 * s, s * 1.24f), CornerRadius(s * 0.22f), style = st)
            // Three slots sit 0.52s apart starting at 0.72s left of centre, each 0.40s wide.
            for (i in 0 until 3) d.drawRoundRect(
                col, Offset(c.x - s * 0.72f + i * s * 0.52f, c.y - s * 0.30f),
                Size(s * 0.40f, s * 0.60f), CornerRadius(s * 0.08f), style = Stroke(width = max(1f, s * 0.10f))
            )
        }
        else -> {  // two rings + highlighted arc
            d.drawCircle(col, s * 0.78f, c, style = st)
            d.drawCircle(col.copy(alpha = col.alpha * 0.6f), s * 0.5f, c, style = Stroke(width = max(1f, s * 0.09f)))
            // The arc starts at the top (-90°) and runs 220° clockwise, turning cyan as hit rises.
            d.drawArc(
                mix(col, CYAN, hit),
                startAngle = -90f, sweepAngle = 220f, useCenter = false,
                topLeft = Offset(c.x - s * 0.5f, c.y - s * 0.5f), size = Size(s, s),
                style = Stroke(width = max(1f, s * 0.14f), cap = StrokeCap.Round)
            )
        }
    }
}

// Core emitter above the disc centre, with its shadow and a beam down to the disc
private fun drawCore(d: DrawScope, g: Lens, p: Float, found: Int) {
    // Once any signal is found, the shadow, beam, glow and rim accents switch from CYAN to MINT.
    val u = g.u

    // shadow on the disc + beam from the core down to it
    val shadowCol = if (found > 0) MINT else CYAN
    d.drawOval(
        Brush.radialGradient(listOf(shadowCol.copy(alpha = 0.5f), Color.Transparent), center = g.disc, radius = 26f * u),
        topLeft = Offset(g.disc.x - 26f * u, g.disc.y - 9f * u),
        size = Size(52f * u, 18f * u)
    )
    // The beam rectangle spans from the core's y down to the disc centre's y, fading from
    // transparent through the accent colour.
    d.drawRect(
        Brush.verticalGradient(
            listOf(Color.Transparent, shadowCol.copy(alpha = 0.3f), shadowCol.copy(alpha = 0.05f)),
            startY = g.core.y, endY = g.disc.y
        ),
        topLeft = Offset(g.disc.x - 7f * u, g.core.y),
        size = Size(14f * u, g.disc.y - g.core.y)
    )

    // breathing glow around the core
    val breathe = 0.5f + 0.5f * sin(p * 2f * TAU)
    // breathe cycles twice per p between 0 and 1, raising the inner glow alpha from 0.35 to 0.5.
    d.drawCircle(
        Brush.radialGradient(
            listOf(shadowCol.copy(alpha = 0.35f + 0.15f * breathe), VIOLET.copy(alpha = 0.1f), Color.Transparent),
            center = g.core, radius = 46f * u
        ),
        radius = 46f * u, center = g.core
    )

    // core body + sweep-gradient rim
    val coreRadius = 22f * u
    // The gradient centre is offset up and left of the core and its radius exceeds the core's,
    // giving a lit top-left edge.
    d.drawCircle(
        Brush.radialGradient(
            listOf(Color(0xFF1C2A44), Color(0xFF0A1020)),
            center = Offset(g.core.x - 6f * u, g.core.y - 8f * u), radius = 26f * u
        ),
        radius = coreRadius, center = g.core
    )
    d.drawCircle(
        Brush.sweepGradient(listOf(CYAN, VIOLET, shadowCol, CYAN), g.core),
        radius = coreRadius, center = g.core, style = Stroke(width = u * 1.6f)
    )

    // orbit ellipse with a bright dot travelling along it
    val orbitRx = 32f * u
    val orbitRy = 9f * u
    val orbit = Rect(g.core.x - orbitRx, g.core.y - orbitRy, g.core.x + orbitRx, g.core.y + orbitRy)
    d.drawOval(
        CYAN.copy(alpha = 0.35f),
        topLeft = orbit.topLeft, size = orbit.size,
        style = Stroke(width = u * 1.0f)
    )
    // The dot completes two laps of the flattened orbit per p cycle.
    val orbitAngle = TAU * p * 2f
    val dot = Offset(g.core.x + orbitRx * cos(orbitAngle), g.core.y + orbitRy * sin(orbitAngle))
    d.drawCircle(
        Brush.radialGradient(
            listOf(Color.White.copy(alpha = 0.95f), CYAN.copy(alpha = 0.4f), Color.Transparent),
            center = dot, radius = 5f * u
        ),
        radius = 5f * u, center = dot
    )

    // drawIeMark receives the same doubled phase used by the sonar ping, and the breathe value.
    d.drawIeMark(g.core, coreRadius, (p * 2f) % 1f, breathe)
}

private fun drawHud(d: DrawScope, g: Lens, p: Float, n: Int) {
    val u = g.u

    // ── progress bars along the lower arc; all lit once something is found ──
    val rIn = g.r - 24f * u
    val rOut = g.r - 17f * u
    val bars = 28
    // While nothing is found, len counts from 0 to 33 twice per p cycle, so all 28 bars stay lit
    // during the last six counts before resetting. For example, p = 0.25 gives (0.5 × 34) = 17 lit
    // bars.
    val len = if (n > 0) bars else (p * 2f % 1f * (bars + 6)).toInt()
    for (i in 0 until bars) {
        // Bars span 50° to 130° converted to radians. With y pointing down on screen, that is the
        // lower arc.
        val a = (50f + 80f * i / (bars - 1)) / 180f * 3.1415927f
        val on = i < len
        val col = when {
            // A found signal overrides the fill animation, so every bar shows solid mint.
            n > 0 -> MINT.copy(alpha = 0.75f)
            on -> mix(CYAN, VIOLET, i.toFloat() / (bars - 1)).copy(alpha = 0.8f)
            else -> INK.copy(alpha = 0.10f)
        }
        d.drawLine(
            col, Offset(g.c.x + cos(a) * rIn, g.c.y + sin(a) * rIn),
            Offset(g.c.x + cos(a) * rOut, g.c.y + sin(a) * rOut),
            strokeWidth = u * 2.2f, cap = StrokeCap.Round
        )
    }
    // bracket ticks at the arc ends
    for (deg in listOf(44f, 136f)) {
        // The brackets sit 6° beyond each end of the bar arc and extend 3u past the bars on both
        // sides.
        val a = deg / 180f * 3.1415927f
        d.drawLine(
            CYAN.copy(alpha = 0.5f),
            Offset(g.c.x + cos(a) * (rIn - 3f * u), g.c.y + (rIn - 3f * u) * sin(a)),
            Offset(g.c.x + cos(a) * (rOut + 3f * u), g.c.y + (rOut + 3f * u) * sin(a)),
            strokeWidth = u * 1.2f, cap = StrokeCap.Round
        )
    }
}

// Small dots rising from the disc and fading out
private fun drawMotes(d: DrawScope, g: Lens, p: Float) {
    val u = g.u
    // Each mote comes from Lens.motes as a seed and a phase offset.
    for ((seed, phase) in g.motes) {
        val t = (p + phase) % 1f
        // The angle comes from the seed, and the radius fraction is ((7·seed) % 1)·0.7 + 0.25. For
        // example, seed 0.3 gives 0.1·0.7 + 0.25 = 0.32.
        val base = g.on(TAU * seed, 7f * seed % 1f * 0.7f + 0.25f)
        // Motes rise 70u from their disc point over one p cycle, then restart.
        val pos = Offset(base.x, base.y - 70f * t * u)
        val fadeIn = if (t < 0.15f) t / 0.15f else 1f
        // Alpha ramps up over the first 15% of the cycle, peaking at 0.85 at t = 0.15, then falls
        // linearly to 0.
        val alpha = (1f - t) * fadeIn
        d.drawCircle(
            mix(CYAN, VIOLET, seed).copy(alpha = alpha * 0.55f),
            radius = u * 1.3f, center = pos
        )
    }
}
