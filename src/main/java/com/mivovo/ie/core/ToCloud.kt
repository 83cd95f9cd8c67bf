package com.mivovo.ie.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Refresh the device's state from the hub off the main thread.
suspend fun toCloud(d: SavedDevice) {
	// Suspends until refresh returns; its exceptions reach the caller.
	withContext(Dispatchers.IO) { DeviceHub.refresh(d.id) }
}
