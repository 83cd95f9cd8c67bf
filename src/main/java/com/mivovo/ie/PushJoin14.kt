/*
 * Each invocation builds a new Route.Join and hands it, with the held stack and direction state,
 * to push.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Push [Route.Join] with a null argument. */
private class PushJoin14(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        push(stack, direction, Route.Join(null))
    }
}
