/*
 * Callback that pushes an integer "pcs" value for this device through DeviceHub.sendLive, ignoring
 * its Boolean result.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.SavedDevice

internal class EffectCardPcsLive(
    private val device: SavedDevice,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        DeviceHub.sendLive(
            device.id,
            "pcs",
            value.toString(),
        )
    }
}
