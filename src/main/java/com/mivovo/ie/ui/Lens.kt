/*
 * Derives lens geometry from a canvas size: a centre, a radius kept 2 inside the shorter side, and
 * a unit u that scales fixed design offsets to that radius.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

internal class Lens(size: Size) {
    val c = Offset(size.width / 2f, size.height / 2f)
    val r = min(size.width, size.height) / 2f - 2f
    /**
     * u is 1 when r is 130; a 262-wide square gives r 129 and u of about 0.99.
     */
    val u = r / 130f
    /**
     * The clip oval is 10u smaller than r.
     */
    val lensPath = Path().apply { addOval(Rect(c, r - 10f * u)) }
    val disc = Offset(c.x, c.y + 40f * u)
    val rx = 96f * u
    val ry = 34f * u
    val core = Offset(disc.x, disc.y - 64f * u)
    val ghosts = listOf(0.60f to 0, 2.30f to 1, 3.40f to 2, 5.60f to 3)
    /**
     * Sixteen fractional pairs in [0, 1). Index 2, for example, gives 1.236 % 1 = 0.236 and 0.87.
     */
    val motes = List(16) { ((it * 0.618f) % 1f) to ((it * 0.37f + 0.13f) % 1f) }

    // Point on the disc ellipse at the given angle, scaled by the given factor.
    fun on(angle: Float, scale: Float) = Offset(
        disc.x + rx * scale * cos(angle),
        disc.y + ry * scale * sin(angle),
    )
}
