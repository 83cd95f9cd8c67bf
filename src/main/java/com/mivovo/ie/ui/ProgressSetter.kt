package com.mivovo.ie.ui

import androidx.compose.runtime.State

internal class ProgressSetter(
    private val changeState: State<(Float) -> Unit>,
) : ((Float) -> Boolean) {
    override fun invoke(p1: Float): Boolean {
        // Requested values are clamped to 0..1, and the action always reports handled.
        gradientBarChange(changeState).invoke(p1.coerceIn(0f, 1f))
        return true
    }
}
