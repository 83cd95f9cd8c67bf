/*
 * On release, the last drag fraction is copied into hold and its integer is committed through
 * onCommit. Drag is always cleared afterwards.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Drag release — hold, commit the stopped value, end the drag. */
internal class IeSliderDragEnd(
    private val drag: MutableState<Float?>,
    private val hold: MutableState<Float>,
    private val onCommit: State<(Int) -> Unit>,
    private val min: Int,
    private val span: Int,
) : () -> Unit {
    override fun invoke() {
        val f = drag.value
        // A release with no recorded fraction commits nothing.
        if (f != null) {
            hold.value = f; onCommit.value(valueOf(min, span, f))
        }
        drag.value = null
    }
}
