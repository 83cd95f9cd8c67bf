/*
 * Reads 60 slots from the shared trace array, which must hold at least 60 entries, and draws each
 * slot as a rounded bar.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draws 60 trace values as bars, laid out from the right edge leftwards. */
internal class StairTraceBars(private val strip: Color, private val trace: MutableState<IntArray>) :
    (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // Each slot gets an equal share of the width; on a 300 px canvas, w is 5 px.
        val w = canvas.size.width / 60f
        for (i in 0 until 60) {
            val v = trace.value[i]
            // Codes 1, 2 and 3 pick top, bottom and the supplied strip colour; any other code,
            // including 0, uses off.
            val tone = when (v) {
                1 -> StairColours.top
                2 -> StairColours.bot
                3 -> strip
                else -> StairColours.off
            }
            // Slot i starts at width − (i+1)·w, so slot 0 is at the right edge; bars are inset 18%
            // and 64% wide, and code 0 is half transparent.
            canvas.drawRoundRect(
                color = tone,
                topLeft = Offset(
                    x = canvas.size.width - (i + 1) * w + w * 0.18f,
                    y = 0f,
                ),
                size = Size(w * 0.64f, canvas.size.height),
                cornerRadius = CornerRadius(w * 0.3f),
                alpha = if (v == 0) 0.5f else 1f,
            )
        }
    }
}
