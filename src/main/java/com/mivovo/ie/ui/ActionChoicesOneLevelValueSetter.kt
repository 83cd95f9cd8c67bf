/*
 * Stores each level it receives into the given MutableIntState, replacing the previous value.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class ActionChoicesOneLevelValueSetter(
    private val state: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(level: Int) {
        state.intValue = level
    }
}
