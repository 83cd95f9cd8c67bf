package com.mivovo.ie.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Layout of the four dials: scale, centre and radii derived from the canvas size. */
internal class Dial(size: Size) {
    /**
     * Fits a 300 by 290 layout both ways; a 600 by 290 canvas gives u = 1.
     */
    val u: Float = minOf(size.width / 300f, size.height / 290f)
    val c = Offset(size.width / 2f, size.height / 2f)
    val r = 96f * u
    val core = 54f * u
    val sweep = 80f
    /**
     * Dial 0 spans -85 to -5 degrees, which leaves 10-degree gaps between dials.
     */
    fun start(i: Int) = i * 90f - 85f
    fun at(deg: Float, rr: Float): Offset {
        val rad = (deg / 180f * PI.toFloat())
        return Offset(c.x + cos(rad) * rr, c.y + sin(rad) * rr)
    }

    // Fixed pseudo-random pairs of fractions used to place the sparks.
    val sparks: List<Pair<Float, Float>> = (0 until 18).map { i ->
        (i * 0.618f % 1f) to ((i * 0.41f + 0.2f) % 1f)
    }
}
