package com.mivovo.ie.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

internal class DragChangeHandler(
    private val scope: PointerInputScope,
    private val d: Dp,
    private val changeState: State<(Float) -> Unit>,
) : ((PointerInputChange, Float) -> Unit) {
    /**
     * The drag delta p2 is ignored, and the absolute pointer x sets the value, so drags land
     * exactly like taps.
     */
    override fun invoke(p1: PointerInputChange, p2: Float) {
        gradientBarChange(changeState).invoke(
            _GradientBar1.invokeAt(x = p1.position.x,
                width = (scope.size.width),
                barHalfPx = ((with(scope) { d.toPx() } / 2)))

        )
    }
}
