/*
 * A no-argument callback that pushes a Join route with no link, unlike checkOpenedLink, which
 * passes the opened URL.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

class PushJoin(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        push(stack, direction, Route.Join(null))
    }
}
