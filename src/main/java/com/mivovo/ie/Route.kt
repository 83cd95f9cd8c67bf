/*
 * Keeps a navigation back stack of Route values in a snapshot list and records, in a shared int
 * state, which way each change moved. Forward moves append, back moves drop the top, and tab
 * switches reset the stack to one root.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** The app's navigation destinations. */
interface Route {
    data object Account : Route
    data object AddDevice : Route
    data object AllDevices : Route
    data class Device(val id: String) : Route
    data class DeviceSettings(val id: String) : Route
    data object Home : Route
    data class Join(val start: String?) : Route
    data object Me : Route
    data object Members : Route
    data object Pairing : Route
    data object Rooms : Route
    data class SceneEdit(val id: String?, val template: Int?) : Route
    data object Scenes : Route
    data class Schedules(val id: String) : Route
    data object Updates : Route
    data object Voice : Route
}

// direction: 1 = forward, -1 = back, 0 = tab switch
fun push(stack: SnapshotStateList<Route>, direction: MutableIntState, route: Route) {
    direction.intValue = 1
    stack.add(route)
}

fun pop(stack: SnapshotStateList<Route>, direction: MutableIntState) {
    // A stack of one is left as is, so the root survives and direction keeps its prior value.
    if (stack.size > 1) {
        direction.intValue = -1
        stack.removeAt(stack.lastIndex)
    }
}

fun tab(stack: SnapshotStateList<Route>, direction: MutableIntState, route: Route) {
    direction.intValue = 0
    stack.clear()
    stack.add(route)
}

/** Replaces the top stack entry with [route], as ReplaceDevice22 and ReplacePairing20 do. */
fun replaceTop(stack: SnapshotStateList<Route>, direction: MutableIntState, route: Route) {
    // Needs a non-empty stack; push then marks the swap as forward motion.
    stack.removeAt(stack.lastIndex)
    push(stack, direction, route)
}
