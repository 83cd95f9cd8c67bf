package com.mivovo.ie.core

// Runs the check and always clears the in-flight marker afterwards.
private suspend fun wifiBack2(device: SavedDevice) { try { DeviceHub.check(device) } finally { DeviceHub.inFlight.remove(device.id) } }
