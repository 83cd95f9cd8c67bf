/*
 * No-argument callback that creates a Route.SceneEdit on every call and passes it with its held
 * stack and direction to push.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Push [Route.SceneEdit] with both arguments null. */
private class PushSceneEdit3(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        push(stack, direction, Route.SceneEdit(null, null))
    }
}
