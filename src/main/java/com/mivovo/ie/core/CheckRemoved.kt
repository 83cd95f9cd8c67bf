package com.mivovo.ie.core

import kotlinx.coroutines.sync.withLock

/** Under the cloud lock: if [homeId] is still held and the cloud refuses it, treat the user as
 *  removed from that home. */
internal suspend fun checkRemoved(homeId: String) {
    Cloud.lock.withLock {
        // Checked under the lock, so a home dropped meanwhile is not treated as a removal.
        if (!Cloud.stillHolds(homeId)) return@withLock
        if (Cloud.refused(homeId)) Cloud.removedFromHome()
    }
}
