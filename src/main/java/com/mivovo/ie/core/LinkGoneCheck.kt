package com.mivovo.ie.core

/**
 * Any exception from check still propagates once the mark is cleared.
 */
private suspend fun linkGoneCheck(device: SavedDevice) {
    try {
        DeviceHub.check(device)
    } finally {
        // clear the in-flight mark whether or not the check succeeded
        DeviceHub.inFlight.remove(device.id)
    }
}
