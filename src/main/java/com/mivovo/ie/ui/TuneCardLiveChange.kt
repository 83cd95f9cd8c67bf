/*
 * Updates the shown state first, then forwards the value to the optional live handler, which is
 * skipped when null.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class TuneCardLiveChange(
    private val onLive: ((Int) -> Unit)?,
    private val shown: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        shown.intValue = value
        onLive?.invoke(value)
    }
}
