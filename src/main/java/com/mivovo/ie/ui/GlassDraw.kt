/*
 * Paints a rounded glass panel in two passes: the body brush fills the whole rounded rectangle,
 * then the rim brush strokes an outline over its edge.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal class GlassDraw(
    private val body: Brush,
    private val cr: Float,
    private val rim: Brush,
    private val bw: Float,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            drawRoundRect(brush = body, cornerRadius = CornerRadius(cr))
            // A stroke is centred on its path, so the rim is inset by half its width to stay
            // inside the bounds. For example, bw 4 gives an offset of 2 and a size 4 smaller, and
            // cr 12 becomes 10; the radius is clamped at 0 when bw is more than twice cr.
            drawRoundRect(
                brush = rim,
                topLeft = Offset(bw / 2f, bw / 2f),
                size = Size(size.width - bw, size.height - bw),
                cornerRadius = CornerRadius((cr - bw / 2f).coerceAtLeast(0f)),
                style = Stroke(width = bw),
            )
        }
    }
}
