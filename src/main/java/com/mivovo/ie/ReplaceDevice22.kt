package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Replaces the top stack entry with the [Route.Device] screen for [id]. */
private class ReplaceDevice22(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // Drops the top before push runs, so push sees the shorter stack; an empty stack throws.
        stack.removeAt(stack.lastIndex)
        push(stack, direction, Route.Device(id))
    }
}
