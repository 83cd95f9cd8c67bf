/*
 * Behaves exactly like ActionChoicesOneLevelValueSetter: each received level overwrites the int
 * state.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class ActionChoicesOneLevelValueSetterAlt(
    private val state: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(level: Int) {
        state.intValue = level
    }
}
