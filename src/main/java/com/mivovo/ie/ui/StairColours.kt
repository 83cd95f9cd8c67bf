package com.mivovo.ie.ui

import androidx.compose.ui.graphics.Color

/** Stair colours: [top]→[bot] gradient, on-state [org], off-state [off],
 *  background [bg]. */
object StairColours {
    /**
     * All colours are ARGB with a leading FF, so fully opaque.
     */
    val top = Color(0xFF19C3FF); val bot = Color(0xFF8051FF); val org = Color(0xFFFF9F0A)
    val off = Color(0xFF2B333F); val bg = Color(0xFF15161B)
}
