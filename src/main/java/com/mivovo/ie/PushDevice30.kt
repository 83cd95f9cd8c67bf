/*
 * A one-argument callback: each string it receives is wrapped in a new Route.Device and passed to
 * push with the held state.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Device id → push the device control screen. */
private class PushDevice30(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : (String) -> Unit {
    override fun invoke(it: String) {
        push(stack, direction, Route.Device(it))
    }
}
