/*
 * No-argument function object: invoking it calls pop using the two state references given at
 * construction.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class Pop23(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        pop(stack, direction)
    }
}
