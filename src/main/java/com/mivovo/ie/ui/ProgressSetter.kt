/*
 * Accessibility set-progress action that clamps the requested value to 0..1, hands it to the bar's
 * callback, and reports success.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.State

internal class ProgressSetter(
    private val changeState: State<(Float) -> Unit>,
) : ((Float) -> Boolean) {
    override fun invoke(progress: Float): Boolean {
        gradientBarChange(changeState).invoke(progress.coerceIn(0f, 1f))
        return true
    }
}
