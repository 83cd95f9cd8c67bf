/*
 * A callable that sets the shared switching flag to true when invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class HomeScreenSwitchOn(
    private val switching: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { switching.value = true }
}
