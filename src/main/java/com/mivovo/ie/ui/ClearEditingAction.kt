/*
 * Resets the shared editing index to -1 when invoked as a callback.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class ClearEditingAction(
    private val editing: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        editing.value = -1
    }
}
