package com.mivovo.ie.core

import android.util.Log

/**
 * Revokes the device's access for [h]; failures are only logged.
 */
suspend fun revokeRefusedDevice(h: String, device: SavedDevice) {
    runCatching {
        // Only this device's own acc is revoked, keyed by the device id.
        Sharing.revoke(h, mapOf(device.id to listOf(device.acc)))
    }.onFailure {
        Log.w("ie-share", "revoke list", it)
    }
}
