/*
 * Click handler bound to one device that passes that device's id to the caller's onOpen callback.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.SavedDevice

internal class AllDevicesOpenDevice(private val onOpen: (String) -> Unit, private val device: SavedDevice) : () -> Unit {
    override fun invoke() {
        onOpen(device.id)
    }
}
