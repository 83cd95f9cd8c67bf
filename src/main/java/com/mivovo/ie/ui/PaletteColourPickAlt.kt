/*
 * Applies a palette colour with the same steps as PaletteColourPick: it stores the RGB value,
 * converts it to HSV in the shared array, and stores hue and saturation.
 */
package com.mivovo.ie.ui

import android.graphics.Color
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class PaletteColourPickAlt(
    private val hsv: FloatArray,
    private val rgbState: MutableIntState,
    private val hueState: MutableFloatState,
    private val satState: MutableFloatState,
) : ((Int) -> Unit) {
    override fun invoke(colour: Int) {
        setColourSheetRgb(rgbState, colour)
        // force full alpha before converting to HSV
        Color.colorToHSV((Color.BLACK or colour), hsv)
        // Hue comes from hsv[0] in degrees and saturation from hsv[1] in 0..1; hsv[2] goes unused.
        setColourSheetHue(hueState, hsv[0])
        setColourSheetSat(satState, hsv[1])
    }
}
