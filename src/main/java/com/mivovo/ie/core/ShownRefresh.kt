package com.mivovo.ie.core

private suspend fun shownRefresh(id: String) {
    val front = DeviceHub.front
    try {
        front.acquire()
        try {
            DeviceHub.refresh(id)
        } finally {
            // Reached only after a successful acquire, so a failed acquire never releases.
            front.release()
        }
    } finally {
        // clear the in-flight mark even when acquiring or refreshing fails
        DeviceHub.inFlight.remove(id)
    }
}
