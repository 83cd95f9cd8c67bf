package com.mivovo.ie.ui

import androidx.compose.ui.graphics.Color

/** Stair colours: [Top]→[Bot] gradient, on-state [Org], off-state [Off],
 *  background [Bg]. */
object StairColours {
    /**
     * All colours are ARGB with a leading FF, so fully opaque.
     */
    val Top = Color(0xFF19C3FF); val Bot = Color(0xFF8051FF); val Org = Color(0xFFFF9F0A)
    val Off = Color(0xFF2B333F); val Bg = Color(0xFF15161B)
}
