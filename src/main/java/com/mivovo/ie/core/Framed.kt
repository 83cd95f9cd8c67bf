package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1

// Refreshes the device that sent a frame, one at a time through the front semaphore, and clears
// its in-flight mark afterwards.
internal suspend fun reframe(f: Ie1.Frame) {
    try {
        DeviceHub.front.acquire()
        // Release runs only after acquire succeeded.
        try { DeviceHub.refresh(f.id) } finally { DeviceHub.front.release() }
    } finally {
        // The in-flight mark is cleared even if acquire or refresh throws.
        DeviceHub.inFlight.remove(f.id)
    }
}
