/*
 * Holds a route fixed at construction and, on each call, pushes a Route.DeviceSettings built from
 * its id.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Current [Route.Device] → [Route.DeviceSettings]. Hands the SAME id down. */
private class PushDeviceSettings24(
    private val top: Route,
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // top must be a Route.Device, or the cast throws ClassCastException.
        push(stack, direction, Route.DeviceSettings((top as Route.Device).id))
    }
}
