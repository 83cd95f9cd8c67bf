/*
 * No-argument callback that hands its held stack, direction state and Route.Home to tab rather
 * than push.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class TabHome17(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        tab(stack, direction, Route.Home)
    }
}
