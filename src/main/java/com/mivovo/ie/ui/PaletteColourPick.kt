/*
 * Applies a palette colour by storing it as the RGB state, then converting it to HSV in the shared
 * hsv array and storing hue and saturation so both bars match the pick.
 */
package com.mivovo.ie.ui

import android.graphics.Color
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class PaletteColourPick(
    private val hsv: FloatArray,
    private val rgbState: MutableIntState,
    private val hueState: MutableFloatState,
    private val satState: MutableFloatState,
) : ((Int) -> Unit) {
    override fun invoke(colour: Int) {
        setColourSheetRgb(rgbState, colour)
        // force full alpha before converting to HSV
        Color.colorToHSV((Color.BLACK or colour), hsv)
        // hsv[0] is hue in 0..360 degrees and hsv[1] is saturation in 0..1; brightness in hsv[2]
        // is not stored.
        setColourSheetHue(hueState, hsv[0])
        setColourSheetSat(satState, hsv[1])
    }
}
