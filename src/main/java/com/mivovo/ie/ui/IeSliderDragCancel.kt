package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

/** Drag cancelled — clear the drag position. */
internal class IeSliderDragCancel(
    private val drag: MutableState<Float?>,
) : () -> Unit {
    override fun invoke() {
        // Leaves hold unchanged and calls no callback, so the knob returns to its last held spot.
        drag.value = null
    }
}
