/*
 * Callable that sets the shared leaving flag to true; CancelLeave resets it.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class SetLeavingTrue(private val leaving: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        leaving.value = true
    }
}
