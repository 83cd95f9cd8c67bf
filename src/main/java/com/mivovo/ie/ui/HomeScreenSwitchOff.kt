/*
 * A callable that sets the shared switching flag to false when invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class HomeScreenSwitchOff(
    private val switching: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { switching.value = false }
}
