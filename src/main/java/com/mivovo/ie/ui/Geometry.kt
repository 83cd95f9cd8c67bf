/*
 * Maps the hero artwork's 340×224 logical layout onto pixel positions for one canvas size. Every
 * shape (stage, case, screw strip, board with a central chip and eight LEDs, phone, beam, lamps
 * and stars) is built once at construction through pt, so all of them share the scale u and the
 * offsets ox and oy. Trace i in toLed and in toScrew leaves the same chip pin x, which pairs LED i
 * with screw i. The trace and beam lengths are measured up front. A new instance is needed
 * whenever the size changes.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import kotlin.math.min

/**
 * All the hero artwork's coordinates live in a fixed 340×224 logical space and are scaled uniformly
 * and centred in the given size.
 */
internal class Geometry(size: Size) {

    /**
     * Uniform scale set by the tighter axis; for 680×224, u = min(2, 1) = 1.
     */
    val u: Float = min(size.width / 340f, size.height / 224f)
    /**
     * Centres the leftover space, so with u = 1 in a 680-wide canvas ox = (680 − 340) / 2 = 170
     * and oy = 0.
     */
    val ox: Float = (size.width - u * 340f) / 2f
    val oy: Float = (size.height - u * 224f) / 2f

    fun pt(x: Float, y: Float) = Offset(ox + x * u, oy + y * u)

    val stage = Rect(pt(0f, 0f), pt(340f, 224f))
    val stagePath = Path().apply { addRoundRect(RoundRect(stage, CornerRadius(26f * u))) }

    val case = Rect(pt(44f, 40f), pt(214f, 142f))
    val caseR = CornerRadius(20f * u)
    val casePath = Path().apply { addRoundRect(RoundRect(case, caseR)) }
    val depth = 8f * u

    val strip = Rect(pt(60f, 50f), pt(198f, 67f))
    /**
     * Each screw sits mid-slot in one of eight 17.25-unit slots across the strip's 138 width, so x
     * runs from 68.625 to 189.375.
     */
    val screws = List(8) { i -> pt(60f + (i + 0.5f) * 138f / 8f, 58.5f) }

    val pcb = Rect(pt(54f, 74f), pt(204f, 134f))
    val chipC = pt(129f, 100f)
    val chipHalf = 15f * u

    val leds = List(8) { i -> pt(70f + i * 118f / 7f, 126f) }

    /** Trace from chip bottom edge (offset into its pin) → down → LED. */
    val toLed: List<Path> = List(8) { i ->
        val sx = chipC.x + (i - 3.5f) * 3.2f * u
        // Pins are 3.2 units apart around the chip centre (x from 117.8 to 140.2), inside its
        // 15-unit half width. The trace drops to y 118, runs across to the LED, then goes down to
        // it.
        Path().apply {
            moveTo(sx, chipC.y + chipHalf)
            lineTo(sx, oy + 118f * u)
            lineTo(leds[i].x, oy + 118f * u)
            lineTo(leds[i].x, leds[i].y)
        }
    }

    /** Trace from chip top edge → routes up to the strip screws. */
    val toScrew: List<Path> = List(8) { i ->
        val sx = chipC.x + (i - 3.5f) * 3.2f * u
        Path().apply {
            moveTo(sx, chipC.y - chipHalf)
            lineTo(sx, oy + 79f * u)
            lineTo(screws[i].x, oy + 79f * u)
            lineTo(screws[i].x, strip.bottom)
        }
    }

    val ledLen: List<Float> = toLed.map { PathMeasure().apply { setPath(it, false) }.length }
    val screwLen: List<Float> = toScrew.map { PathMeasure().apply { setPath(it, false) }.length }

    val phone = Rect(pt(260f, 52f), pt(312f, 148f))
    val phoneR = CornerRadius(12f * u)
    val beam: Path = Path().apply {
        val s = pt(258f, 92f); val c = pt(238f, 52f); val e = pt(216f, 84f)
        moveTo(s.x, s.y); quadraticBezierTo(c.x, c.y, e.x, e.y)
    }
    val beamLen: Float = PathMeasure().apply { setPath(beam, false) }.length

    val lampX = listOf(84f, 129f, 174f)
    val lamps: List<Offset> = lampX.map { pt(it, 184f) }
    val wires: List<Path> = lampX.mapIndexed { k, dx ->
        val top = pt(dx, 150f); val bot = pt(dx, 174f)
        Path().apply {
            moveTo(top.x, top.y)
            // d is −1, 0 or 1, so the middle wire's control points stay vertical while the outer
            // wires bow sideways in opposite directions.
            val d = (k - 1f)
            cubicTo(top.x + d * 6f * u, top.y + 12f * u,
                    bot.x - d * 4f * u, bot.y - 12f * u, bot.x, bot.y)
        }
    }

    val stars = listOf(18f to 20f, 52f to 12f, 96f to 24f, 150f to 10f, 236f to 18f,
        300f to 28f, 322f to 12f, 276f to 8f, 196f to 26f).map { (x, y) -> pt(x, y) }
}
