/*
 * Click handler that writes its device's id into the shared confirmation state, so the pending
 * confirmation names that one device.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

import com.mivovo.ie.core.SavedDevice

internal class UpdatesConfirmDevice(private val device: SavedDevice, private val confirmState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        confirmState.value = device.id
    }
}
