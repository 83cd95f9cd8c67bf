/*
 * Binds the shared route stack and direction into a no-argument callback that pushes the AddDevice
 * route.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

class PushAddDevice(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        push(stack, direction, Route.AddDevice)
    }
}
