package com.mivovo.ie.core

// Synchronises the device list with the cloud.
internal suspend fun listenSyncDevices() {
    // Exceptions from syncDevs propagate unchanged; nothing here handles them.
    Cloud.syncDevs()
}
