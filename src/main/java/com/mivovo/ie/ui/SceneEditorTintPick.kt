/*
 * Sets the tint state to the fixed value k captured at construction.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class SceneEditorTintPick(
    private val k: Int,
    private val tint: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        tint.intValue = k
    }
}
