package com.mivovo.ie.ui

import androidx.compose.runtime.DisposableEffectResult
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.SavedDevice

/** Marks the device as no longer shown once its card leaves composition. */
internal class DeviceShownEffect(private val device: SavedDevice) : DisposableEffectResult {
            /**
             * Runs when the card leaves composition and reports this device id as no longer shown.
             */
            override fun dispose() {
                DeviceHub.shown(device.id, false)
            }
        }
