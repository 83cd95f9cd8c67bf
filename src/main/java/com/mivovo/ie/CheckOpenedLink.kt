/*
 * Turns a pending opened link into a Join screen pushed onto the route stack, clearing the
 * activity's link state first.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend inline fun checkOpenedLink(
    opened: MutableState<String?>,
    activity: MainActivity,
    stack: SnapshotStateList<Route>,
    direction: MutableIntState,
) {
    // With no pending link, nothing is pushed.
    val url = opened.value ?: return
    // Consume the link at the moment it is used.
    activity.link.value = null
    push(stack, direction, Route.Join(url))
}
