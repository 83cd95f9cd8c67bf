package com.mivovo.ie.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Apply the settle to the layer — fade up, rising from 36px below. */
internal class EnterGraphicsLayer(
    private val a: Animatable<Float, AnimationVector1D>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = a.value
        // At 0 the layer is invisible and 36px down. At 0.5 it is at half alpha and 18px down.
        graphicsLayer.translationY = (1f - a.value) * 36f
    }
}
