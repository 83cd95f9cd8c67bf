/*
 * Builds a background bitmap at half the layout size and returns a draw step that stretches it
 * behind the content. The bitmap gets a base fill, either a flat bg rectangle when dark is set or
 * a three-stop vertical gradient, and then a set of soft elliptical glows from wash. Glows are
 * painted in call order, so later ones sit over earlier ones where they overlap. The bitmap and
 * its painting live inside this cache pass, so drawing itself only copies the stored image through
 * IeBackgroundImage.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize

internal object IeBackgroundDrawWithCache : (CacheDrawScope) -> DrawResult {
    override fun invoke(drawWithCache: CacheDrawScope): DrawResult {
        val dark = Ie.dark
        val bg = Ie.bg

        // Render at half resolution into an offscreen bitmap, then stretch it when drawing.
        val bw = (drawWithCache.size.width / 2f).toInt().coerceAtLeast(1)
        // Halving truncates, and the floor of 1 keeps the bitmap at least 1×1: a 1081×2341 px area
        // gives a 540×1170 bitmap, and a 1×1 area gives 1×1 rather than 0×0.
        val bh = (drawWithCache.size.height / 2f).toInt().coerceAtLeast(1)
        val bmp = ImageBitmap(bw, bh)

        val cacheDrawScope = CanvasDrawScope()
        val direction = drawWithCache.layoutDirection
        // The cache scope is passed as the Density, so dp and sp conversions in the block match
        // the real layout. All drawing goes into the bitmap's Canvas at its own size, not onto the
        // screen.
        cacheDrawScope.draw(
            drawWithCache,
            direction,
            Canvas(bmp),
            Size(bw.toFloat(), bh.toFloat())
        ) {
            // ── Scene ──────────────────────────────────────────────────────────

            if (dark) {
                // Flat theme background.
                drawRect(color = bg)
            } else {
                // Soft vertical gradient.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFF6F9FF),
                            Color(0xFFEEF0FF),
                            Color(0xFFFFF4EA)
                        ),
                    ),
                )
            }

            // ── Accent washes ──────────────────────────────────────────────────
            if (dark) {
                // The arguments are centre x and y, width and height fractions, colour and peak
                // alpha; a centre of 1.00 puts the glow on the edge, so only part of it shows.
                wash(this, 0.70f, 0.70f, 0.40f, 0.30f, Color(0xFF3F78FF), 0.22f)

                wash(this, 0.20f, 1.00f, 0.60f, 0.35f, Color(0xFFFFB547), 0.16f)

                wash(this, 1.00f, 0.30f, 0.55f, 0.45f, Color(0xFFA98BFF), 0.42f)

                wash(this, 0.08f, 0.06f, 0.60f, 0.40f, Color(0xFF3FD8FF), 0.42f)

            } else {
                wash(this, 0.30f, 1.00f, 0.60f, 0.40f, Color(0xFFFFBE78), 0.45f)

                wash(this, 1.00f, 0.25f, 0.55f, 0.45f, Color(0xFFA98BFF), 0.50f)

                wash(this, 0.00f, 0.00f, 0.60f, 0.40f, Color(0xFF3FD8FF), 0.55f)
            }
        }
        // The bitmap is scaled up to the truncated full pixel size, for example 540×1170 drawn
        // over 1081×2341.
        return drawWithCache.onDrawBehind(
            IeBackgroundImage(bmp, IntSize(drawWithCache.size.width.toInt(), drawWithCache.size.height.toInt()))
        )
    }

    /** Soft elliptical radial glow centred at ([cx], [cy]) as fractions of the scope size. */
    private fun wash(
        scope: DrawScope,
        cx: Float,
        cy: Float,
        rw: Float,
        rh: Float,
        color: Color,
        alpha: Float,
    ) {
        val center = Offset(scope.size.width * cx, scope.size.height * cy)
        // The radius comes from the width alone. On a 540×1170 bitmap with rw 0.40 and rh 0.30, it
        // is 540 × 0.40 × 0.7 = 151.2.
        val radius = (scope.size.width * rw) * 0.7f

        val drawContext = scope.drawContext
        val originalSize = drawContext.size

        drawContext.canvas.save()

        // Squash the circle vertically into an ellipse around its centre.
        val xScale = 1f
        // This ratio can be above 1 and then stretches the circle. With the same numbers it is
        // (1170 × 0.30) / (540 × 0.40) = 351 / 216 = 1.625, so the glow reaches 151.2 × 1.625 ≈
        // 245.7 vertically.
        val yScale = (scope.size.height * rh) / (scope.size.width * rw)
        drawContext.transform.scale(xScale, yScale, center)

        scope.drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(color.copy(alpha = alpha), color.copy(alpha = 0f)),
                center = center,
                radius = radius,
            ),
            radius = radius,
            center = center,
        )

        // The canvas is restored after the circle is drawn, so the scale does not carry into the
        // next wash.
        drawContext.canvas.restore()
        drawContext.size = originalSize
    }
}
