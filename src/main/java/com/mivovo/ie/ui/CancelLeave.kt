/*
 * Callable that resets the shared leaving flag to false when invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class CancelLeave(private val leaving: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        leaving.value = false
    }
}
