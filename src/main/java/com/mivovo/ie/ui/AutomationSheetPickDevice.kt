/*
 * Callback storing this device's id in trigDev, which the save keeps only while mode is 0 and
 * drops to null otherwise.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.SavedDevice

internal class AutomationSheetPickDevice(private val device: SavedDevice, private val trigDev: MutableState<String?>) : () -> Unit {
    override fun invoke() { trigDev.value = device.id }
}
