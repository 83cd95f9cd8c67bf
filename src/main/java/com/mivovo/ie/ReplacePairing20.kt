/*
 * Drops the list's last route directly, then hands Route.Pairing to push.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Replaces the top stack entry with [Route.Pairing]. */
internal class ReplacePairing20(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // An empty stack makes removeAt throw IndexOutOfBoundsException, since lastIndex is -1.
        stack.removeAt(stack.lastIndex)
        push(stack, direction, Route.Pairing)
    }
}
