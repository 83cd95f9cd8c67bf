/*
 * On a tap, the tap's x, the pointer area's width and the bead size in pixels go through frac. The
 * result goes through valueOf to give an integer, whose position is stored in hold before that
 * integer is committed.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

/** Tap to set — snap the knob to the tapped spot and commit it. */
internal class IeSliderTapTo(
    private val scope: PointerInputScope,
    private val bead: Dp,
    private val min: Int,
    private val span: Int,
    private val hold: MutableState<Float>,
    private val onCommit: State<(Int) -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val iv = valueOf(min, span, frac(offset.x, scope.size.width.toFloat(), with(scope) { bead.toPx() }))
        // Hold is clamped to 0..1 even if iv lies outside min..min+span. For example, min 0, span
        // 10 and iv 7 give a hold of 0.7.
        hold.value = ((iv - min).toFloat() / span).coerceIn(0f, 1f); onCommit.value(iv)
    }
}
