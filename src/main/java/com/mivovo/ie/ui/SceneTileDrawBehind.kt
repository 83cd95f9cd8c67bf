/*
 * Paints a scene tile's backdrop as a DrawScope callback. Because progress is read while drawing,
 * a change in that state redraws the backdrop.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/*
 *  Behind the tile: a soft radial bloom of its colour, and while it runs a white progress arc
 *  sweeping clockwise from the top.
 */
internal class SceneTileDrawBehind(private val color: Color, private val progress: State<Float>) : (DrawScope) -> Unit  {


	override fun invoke(scope: DrawScope) {
		with(scope) {

			val colors = listOf(color.copy(alpha = 0.55f), Color.Transparent)
			// The bloom is centred 6dp below the tile centre with a 34dp radius, so its gradient
			// fades to transparent exactly at the circle's edge.
			drawCircle(
				Brush.radialGradient(colors, center = center + Offset(0f, 6.dp.toPx()), radius = 34.dp.toPx()),
				radius = 34.dp.toPx(), center = center + Offset(0f, 6.dp.toPx()))
			val f = progress.value
			// At zero or below, no arc is drawn.
			if (f > 0f) {
				val sw = 2.5f.dp.toPx()
				// The arc is inset by half the stroke width so the stroke stays inside the bounds.
				// For example, f = 0.25 sweeps 90 degrees from -90 (the top) to the right side.
				drawArc(Color.White.copy(alpha = 0.9f), -90f, 360f * f, false,
					topLeft = Offset(sw / 2, sw / 2), size = Size(size.width - sw, size.height - sw),
					style = Stroke(width = sw, cap = StrokeCap.Round))
			}

		}
	}
}
