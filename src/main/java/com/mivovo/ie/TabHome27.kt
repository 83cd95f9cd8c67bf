/*
 * Each invocation calls tab with Route.Home and the stack and direction state captured at
 * construction.
 */
package com.mivovo.ie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class TabHome27(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        tab(stack, direction, Route.Home)
    }
}
