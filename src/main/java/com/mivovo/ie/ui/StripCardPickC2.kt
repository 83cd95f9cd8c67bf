/*
 * Sets the shared picking state to "c2" when invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class StripCardPickC2(private val pickingState: MutableState<String>) : () -> Unit {
    override fun invoke() { pickingState.value = "c2" }
}
