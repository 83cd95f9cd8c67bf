/*
 * Callback with no parameters that passes its held stack, direction state and Route.Account to
 * push each time.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class PushAccount18(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        push(stack, direction, Route.Account)
    }
}
