/*
 * Invoking this object goes straight to pop, supplying its captured route stack and direction
 * state.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class Pop32(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        pop(stack, direction)
    }
}
