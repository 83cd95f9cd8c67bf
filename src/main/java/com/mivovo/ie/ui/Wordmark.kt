package com.mivovo.ie.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * The "IoT ELECTRONICS" wordmark as real letterforms, not text. The glyphs are
 * defined as SVG path data with a cap height of 100 and parsed into Compose [Path]s,
 * laid out left to right one letter at a time.
 */
object Wordmark {

    // Letter-spacing: a fixed gap added between every letter (ink to ink), and a
    // wider one for the word space.
    private const val TRACK = 25f

    /**
     * With stroke width included, the gap between stroke edges is TRACK (25) between letters and
     * SPACE (72) at a word break.
     */
    private const val SPACE = 72f

    // Stroke width; added to each advance so stroked ink doesn't touch the next letter.
    const val SW = 19f

    // Each glyph's path data and its advance width (ink only, before stroke width).
    private val glyphs: Map<Char, Pair<List<String>, Float>> by lazy {
        // Anchor points on the S's two 30x25 bowls: sTop at -35 degrees is (54.58, 10.66), the
        // upper end; sBot at 150 degrees is (4.02, 87.50), the lower end.
        val sTop = ellipsePt(cx = 30.0, cy = 25.0, rx = 30.0, ry = 25.0, deg = -35.0)
        val sBot = ellipsePt(cx = 30.0, cy = 75.0, rx = 30.0, ry = 25.0, deg = 150.0)
        // The C's open ends at plus and minus 45 degrees on a radius-51 circle: (87.06, 13.94) and
        // (87.06, 86.06). The C's advance is that x, 87.06.
        val cOut = ellipsePt(cx = 51.0, cy = 50.0, rx = 51.0, ry = 51.0, deg = -45.0)
        val cIn = ellipsePt(cx = 51.0, cy = 50.0, rx = 51.0, ry = 51.0, deg = 45.0)
        mapOf(
            'I' to Pair(listOf("M0 0V100"), 0f),                                                                     // stem only
            'o' to Pair(listOf("M0 64A37 37 0 1 0 74 64A37 37 0 1 0 0 64"), 74f),                                      // full circular bowl
            'T' to Pair(listOf("M0 0H88", "M44 0V100"), 88f),                                                        // cap bar spans the full advance
            'E' to Pair(listOf("M68 0H0V100H68", "M0 50H58"), 68f),                                                   // middle bar sweeps to 58 of 68
            'L' to Pair(listOf("M0 0V100H62"), 62f),
            'C' to Pair(listOf("M${cOut.first.f()} ${cOut.second.f()}" + "A51 51 0 1 0 ${cIn.first.f()} ${cIn.second.f()}"), cOut.first.toFloat()),
            'O' to Pair(listOf("M0 50A51 51 0 1 0 102 50A51 51 0 1 0 0 50"), 102f),                                    // circular bowl
            'R' to Pair(listOf("M0 100V0H44A25 25 0 0 1 44 50H0", "M40 50L78 100"), 78f),
            'N' to Pair(listOf("M0 100V0L76 100V0"), 76f),
            'S' to Pair(listOf("M${sTop.first.f()} ${sTop.second.f()}" + "A30 25 0 1 0 30 50A30 25 0 1 1 ${sBot.first.f()} ${sBot.second.f()}"), 60f)
        )
    }

    /** A point on an ellipse (angles in degrees). */
    private fun ellipsePt(cx: Double, cy: Double, rx: Double, ry: Double, deg: Double)
        : Pair<Double, Double> = Pair(cx + rx * cos(Math.toRadians(deg)), cy + ry * sin(Math.toRadians(deg)))

    // Coordinates as fixed two-decimal numbers with Locale.ROOT, so path data never
    // gets a locale's decimal comma.
    private fun Double.f() = String.format(Locale.ROOT, "%.2f", this)

    /**
     * The wordmark's paths plus its total advance width (ink, excluding trailing
     * stroke width and tracking), so a caller can centre it. Each glyph's paths are
     * returned as a list — `T`, `E` and `R` are two paths; everything else is one.
     */
    class Laid(val glyphs: List<List<Path>>, val width: Float)

    @Suppress("SameParameterValue")
    fun paths(text: String = "IoT ELECTRONICS"): Laid {
        val out = ArrayList<List<Path>>()
        var pen = 0f
        for (ch in text) {
            if (ch == ' ') {
                // The previous letter already added TRACK.
                pen += SPACE - TRACK
                continue
            }
            // Throws for any character not in the glyph table, such as lowercase letters other
            // than 'o'.
            val (data, adv) = glyphs.getValue(ch)
            out.add(data.map { seg ->
                PathParser().parsePathString(seg).toPath().also { it.translate(Offset(pen, 0f)) }
            })
            // For "IoT", pen runs 44, 162 and then 294.
            pen += adv + SW + TRACK
        }
        // Drops the trailing SW + TRACK, so "IoT" is 294 - 44 = 250, which is where T's bar ends
        // (162 + 88).
        return Laid(out, pen - SW - TRACK)
    }
}
