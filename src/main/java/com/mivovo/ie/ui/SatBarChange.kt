/*
 * Applies a saturation bar move by storing the 0..1 position as saturation with no scaling, then
 * calls colourSheetFromBars with the hue, saturation and RGB states.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class SatBarChange(
    private val satState: MutableFloatState,
    private val hueState: MutableFloatState,
    private val rgbState: MutableIntState,
) : ((Float) -> Unit) {
    override fun invoke(saturation: Float) {
        setColourSheetSat(satState, saturation)
        colourSheetFromBars(hueState, satState, rgbState)
    }
}
