/*
 * Keeps a route given at construction and pushes Route.Schedules for that route's id whenever
 * invoked.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Current [Route.Device] → [Route.Schedules] for the same id. */
private class PushSchedules25(
    private val top: Route,
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The cast fails with ClassCastException unless top is a Route.Device.
        push(stack, direction, Route.Schedules((top as Route.Device).id))
    }
}
