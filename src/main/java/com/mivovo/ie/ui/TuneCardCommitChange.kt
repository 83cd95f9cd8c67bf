/*
 * Mirrors a committed value into the shown state before calling the required commit handler,
 * keeping the display in step.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class TuneCardCommitChange(
    private val onCommit: (Int) -> Unit,
    private val shown: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        shown.intValue = value
        onCommit(value)
    }
}
