package com.mivovo.ie.core

// Runs the check and always clears the in-flight marker afterwards.
internal suspend fun wifiBackJob(device: SavedDevice) { try { DeviceHub.check(device) } finally { DeviceHub.inFlight.remove(device.id) } }
