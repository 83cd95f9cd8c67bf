/*
 * Fixed coordinates for drawing the mark, plus a pulse path prebuilt from them.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.graphics.Path

object Mark {
    const val CX = 59f
    const val CY = 60f
    const val R = 20f
    const val W = 10f
    const val GAP = 40f

    const val PULSE_H = 8.5f
    const val PULSE_W = 10f

    // Glyph box, stem and dot geometry.
    const val BOX_X = 15.75f; const val BOX_Y = 15.7f; const val BOX_W = 68.25f; const val BOX_H = 69.3f
    const val STEM_X = 15.75f; const val STEM_Y = 35f;   const val STEM_W = 10.5f; const val STEM_H = 50f
    const val BAR = 5.5f
    const val DOT_X = 21f; const val DOT_Y = 22.5f; const val DOT_R = 6.8f

    /**
     * A flat line at CY runs from CX - R (39) to CX + R (79). It has a raised step of height
     * PULSE_H between x 54 and 64, and that step width equals PULSE_W.
     */
    val pulse: Path = Path().apply {
        moveTo(39f,   CY)
        lineTo(54f,   CY)
        lineTo(54f,   CY - PULSE_H)
        lineTo(64f,   CY - PULSE_H)
        lineTo(64f,   CY)
        lineTo(79f,   CY)
    }
}
