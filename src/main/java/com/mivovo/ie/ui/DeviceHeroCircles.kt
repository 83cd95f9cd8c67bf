/*
 * Draws two concentric circles at the canvas centre in the given colour, both sized from the
 * canvas's shorter side.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class DeviceHeroCircles(
    private val color: Color,
) : (DrawScope) -> Unit {
    override fun invoke(
        drawScope: DrawScope,
    ) {
        // Faint halo behind a solid dot of the same colour.
        drawScope.drawCircle(
            color = color.copy(alpha = 0.35f),
            radius = drawScope.size.minDimension,
            center = drawScope.center,
        )
        // Drawn second so it sits on top; on an 80×120 canvas the halo radius is 80, reaching past
        // the edges, and this dot's radius is 40.
        drawScope.drawCircle(
            color = color,
            radius = drawScope.size.minDimension / 2,
            center = drawScope.center,
        )
    }
}
