/*
 * Each invocation calls pop with the route stack and direction state captured when the object was
 * built.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class Pop19(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        pop(stack, direction)
    }
}
