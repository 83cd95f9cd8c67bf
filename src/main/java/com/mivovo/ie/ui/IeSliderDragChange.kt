/*
 * On each drag move, the pointer's x goes through frac to give a fraction, which is stored in
 * drag. The integer from valueOf is then reported to the current onChange; amount is never used.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputChange

/** Drag move — track the finger and report the value live. */
internal class IeSliderDragChange(
    private val trackWidth: Float,
    private val beadPx: Float,
    private val drag: MutableState<Float?>,
    private val onChange: State<(Int) -> Unit>,
    private val min: Int,
    private val span: Int,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        pointer: PointerInputChange,
        amount: Float,
    ) {
        val f = frac(pointer.position.x, trackWidth, beadPx)
        drag.value = f
        // The callback is read through State at call time, so a callback replaced after this
        // object was built still receives the value.
        onChange.value(valueOf(min, span, f))
    }
}
