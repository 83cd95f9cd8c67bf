/*
 * Pushes each intermediate fade value straight to DeviceHub under "sf", addressed by the saved
 * device's id, separately from the commit path.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.SavedDevice

/** Sends each fade value to the device while the slider moves. */
internal class StairFadeSender(private val d: SavedDevice) : (Int) -> Unit {
    override fun invoke(value: Int) {
        DeviceHub.sendLive(d.id, "sf", value.toString())
    }
}
