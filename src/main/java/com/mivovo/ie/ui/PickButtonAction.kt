/*
 * Passes the colour sheet's current RGB value, read when the button fires, to onPick.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class PickButtonAction(
    private val onPick: ((Int) -> Unit),
    private val rgbState: MutableIntState,
) : (() -> Unit) {
    override fun invoke() {
        onPick(getColourSheetRgb(rgbState))
    }
}
