/*
 * Stores the stack and direction state from its constructor and passes them to pop each time it is
 * invoked.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class Pop31(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        pop(stack, direction)
    }
}
