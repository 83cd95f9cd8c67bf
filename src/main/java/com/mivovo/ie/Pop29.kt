/*
 * Implements a no-argument function whose body calls pop with the held route stack and direction
 * state.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class Pop29(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        pop(stack, direction)
    }
}
