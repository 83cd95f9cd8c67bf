package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.math.roundToInt

/** Clamp to range, settle the knob there, and write it through as the final value. */
internal class IeSliderSnap(
    private val min: Int,
    private val max: Int,
    private val span: Int,
    private val hold: MutableState<Float>,
    private val onCommit: State<(Int) -> Unit>,
) : (Float) -> Boolean {
    override fun invoke(f: Float): Boolean {
        // Rounds before clamping, so 7.6 with max 7 becomes 8 and then commits 7.
        val iv = f.roundToInt().coerceIn(min, max)
        // For example, min 0, span 10 and value 4 put the knob at 0.4.
        hold.value = (iv - min).toFloat() / span
        onCommit.value(iv)
        return true
    }
}
