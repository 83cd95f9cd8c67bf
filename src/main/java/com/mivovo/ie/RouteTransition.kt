package com.mivovo.ie

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState

class RouteTransition(private val direction: MutableIntState) :
    (AnimatedContentTransitionScope<Route>) -> ContentTransform {
    /**
     * Direction is read each time a transition is built: +1 forward, -1 back, any other value
     * crossfades (220 ms in, 160 ms out).
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Route>): ContentTransform {
        val dir = direction.intValue
        return when {
            // Forward push: new screen slides in from right; old slides a short distance left.
            dir == +1 -> slideInHorizontally(tween(320, easing = FastOutSlowInEasing), ForwardEnterOffset) +
                    fadeIn(tween(260)) togetherWith
                    // The 200 ms fade ends before the 320 ms slide, so the old screen vanishes
                    // early.
                    slideOutHorizontally(tween(320), ForwardExitOffset) +
                    fadeOut(tween(200))
            // Back pop: old slides right out; new slides in from left.
            dir == -1 -> slideInHorizontally(tween(320, easing = FastOutSlowInEasing), BackwardEnterOffset) +
                    fadeIn(tween(260)) togetherWith
                    // Only the enter slide uses FastOutSlowInEasing; exit slides use the tween
                    // default.
                    slideOutHorizontally(tween(320), BackwardExitOffset) +
                    fadeOut(tween(200))
            // Any other direction — no directional slide.
            else -> fadeIn(tween(220)) togetherWith fadeOut(tween(160))
        }
    }
}
