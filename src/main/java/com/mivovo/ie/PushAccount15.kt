/*
 * Wraps the route stack and direction state so a no-argument call hands them to push with
 * Route.Account.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Push [Route.Account]. */
private class PushAccount15(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        push(stack, direction, Route.Account)
    }
}
