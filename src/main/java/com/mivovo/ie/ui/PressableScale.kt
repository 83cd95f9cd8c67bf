/*
 * A graphics layer block that reads the scale state inside the layer, so a change updates the
 * layer without recomposition; X and Y always match.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class PressableScale(private val scaleState: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.scaleX = scaleState.value
        scope.scaleY = scaleState.value
    }
}
