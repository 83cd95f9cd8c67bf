package com.mivovo.ie.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Run the staggered settle — 420ms on FastOutSlowInEasing, delayed by [index] (capped at 12) × 40ms. */
internal suspend fun enterAnimation(
    a: Animatable<Float, AnimationVector1D>,
    index: Int,
) {
    // Item 3 starts at 120ms. From index 12 on, the delay stays at 480ms.
    a.animateTo(
        1f,
        tween(420, delayMillis = index.coerceAtMost(12) * 40, easing = FastOutSlowInEasing),
    )
}
