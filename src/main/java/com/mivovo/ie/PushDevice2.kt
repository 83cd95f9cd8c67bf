/*
 * Takes one string argument per call and builds a fresh Route.Device from it before handing it to
 * push.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Device id → push the device control screen. */
private class PushDevice2(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : (String) -> Unit {
    override fun invoke(it: String) {
        push(stack, direction, Route.Device(it))
    }
}
