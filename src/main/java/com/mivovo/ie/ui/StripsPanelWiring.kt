/*
 * Writes its fixed index i into wiringState when invoked, which selects that wiring option.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class StripsPanelWiring(
    private val i: Int,
    private val wiringState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() { wiringState.value = i }
}
