/*
 * Applies a hue bar move by scaling the 0..1 position to degrees, then calls colourSheetFromBars
 * with the hue, saturation and RGB states.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class HueBarChange(
    private val hueState: MutableFloatState,
    private val satState: MutableFloatState,
    private val rgbState: MutableIntState,
) : ((Float) -> Unit) {
    override fun invoke(position: Float) {
        // A position of 0.5 stores 180 degrees.
        setColourSheetHue(hueState, (position * 360f))
        colourSheetFromBars(hueState, satState, rgbState)
    }
}
