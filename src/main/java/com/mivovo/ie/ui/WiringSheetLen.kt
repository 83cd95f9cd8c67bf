/*
 * Stores a new strip length, then sends it straight to the saved device through DeviceHub.sendLive
 * under prefix + "n".
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.SavedDevice

internal class WiringSheetLen(
    private val d: SavedDevice,
    private val prefix: String,
    private val lenState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(v: Int) {
        lenState.intValue = v
        // The target is d.id rather than a supplied send callback.
        DeviceHub.sendLive(d.id, prefix + "n", v.toString())
    }
}
