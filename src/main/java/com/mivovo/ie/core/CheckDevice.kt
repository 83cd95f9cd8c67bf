package com.mivovo.ie.core

import kotlinx.coroutines.sync.Semaphore

// Run one device check behind a lane semaphore, always clearing its in-flight flag.
internal suspend fun checkDevice(lane: Semaphore, device: SavedDevice) {
	try {
		// Acquired inside the outer try, so the in-flight flag is cleared even if cancelled while
		// waiting.
		lane.acquire()
		try {
			DeviceHub.check(device)
		} finally {
			lane.release()
		}
	} finally {
		DeviceHub.inFlight.remove(device.id)
	}
}
