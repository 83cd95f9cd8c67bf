package com.mivovo.ie.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

/** Background pull loop body: while in the foreground, periodically pulls the cloud copy when the
 *  live link is down, the user is signed in, and the home is split or used by other phones. */
suspend fun CoroutineScope.cloudListenLoop() {
    while (isActive && Cloud.foreground) {
        // Waits first, so the earliest pull comes two minutes after the loop starts.
        delay(120_000)
        if (LiveLink.connected.value) continue
        if (!Cloud.signedIn()) continue
        if (!Cloud.cfg.split && !Cloud.otherPhonesActive()) continue
        // A failed pull counts as unchanged, so an error never ends the loop.
        val changed = Cloud.lock.withLock { runCatching { Cloud.pullLocked(true) }.getOrDefault(false) }
        if (changed) Cloud.schedule(10_000)
    }
}
