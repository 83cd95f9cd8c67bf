/*
 * For each slider value, stores it in shown so the panel can display it, then sends it as decimal
 * text under the capability's key.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import com.mivovo.ie.core.Capability

private class GenericPanelSliderChange(
    private val send: (String, String) -> Unit,
    private val c: Capability,
    private val shown: MutableIntState
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        shown.intValue = i
        send(c.key, i.toString())
    }
}
