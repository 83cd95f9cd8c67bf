package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Drag start — show the knob under the finger (no commit while dragging). */
internal class IeSliderDragUpdate(
    private val trackWidth: Float,
    private val beadPx: Float,
    private val drag: MutableState<Float?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // This only sets drag. If the finger never moves, drag end commits this start position.
        drag.value = frac(offset.x, trackWidth, beadPx)
    }
}
