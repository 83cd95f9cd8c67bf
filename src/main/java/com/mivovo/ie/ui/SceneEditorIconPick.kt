/*
 * Sets the icon state to the fixed name n captured when this callback was built.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class SceneEditorIconPick(
    private val n: String,
    private val icon: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        icon.value = n
    }
}
