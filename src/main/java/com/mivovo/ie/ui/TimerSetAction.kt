/*
 * Passes on's value, read at call time, and total, fixed at construction, to onSet.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class TimerSetAction(
    private val onSet: (Boolean, Long) -> Unit,
    private val total: Long,
    private val on: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSet(on.value, total)
    }
}
