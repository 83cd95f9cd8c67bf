/*
 * Converts a tap's x offset to a 0..1 bar value with _GradientBar1 and passes it to the current
 * change callback.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

internal class TapOffsetHandler(
    private val scope: PointerInputScope,
    private val d: Dp,
    private val changeState: State<(Float) -> Unit>,
) : ((Offset) -> Unit) {
    override fun invoke(offset: Offset) {
        // With a half thumb of 24 px and a width of 248, x 124 gives (124-24)/200 = 0.5.
        gradientBarChange(changeState).invoke(
            _GradientBar1.invokeAt(x = (offset.x),
                width = (scope.size.width),
                barHalfPx = ((with(scope) { d.toPx() } / 2)))

        )
    }
}
