/*
 * A click callback that flips the shared boolean state each time it is invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class WifiToggle(private val showState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showState.value = !showState.value }
}
