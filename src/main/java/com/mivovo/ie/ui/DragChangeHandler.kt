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
     * The drag delta dragAmount is ignored, and the absolute pointer x sets the value, so drags land
     * exactly like taps.
     */
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        gradientBarChange(changeState).invoke(
            _GradientBar1.invokeAt(x = change.position.x,
                width = (scope.size.width),
                barHalfPx = ((with(scope) { d.toPx() } / 2)))

        )
    }
}

/** The bar's current change callback. */
internal fun gradientBarChange(changeState: State<(Float) -> Unit>): (Float) -> Unit = changeState.value

/** Maps a pointer x on a gradient bar to 0..1, keeping half a thumb of room at each end. */
internal object _GradientBar1 {
    fun invokeAt(x: Float, width: Int, barHalfPx: Float): Float =
        ((x - barHalfPx) / (width - 2 * barHalfPx).coerceAtLeast(1f)).coerceIn(0f, 1f)
}
