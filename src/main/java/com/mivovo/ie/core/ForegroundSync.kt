/*
 * Brings cloud state up to date when the app returns to the foreground: it finishes any pending
 * restore, pulls if signed in, then resumes.
 */
package com.mivovo.ie.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun foregroundSync() {
    if (Cloud.cfg.restorePending) Cloud.maybeRestore()
    if (Cloud.signedIn()) {
        val before = Cloud.cfg.lastPull
        // The pull runs under the shared lock, and any thrown error counts as no change.
        val changed = Cloud.lock.withLock { runCatching { Cloud.pullLocked(Cloud.cfg.split) }.getOrDefault(false) }
        if (changed) Cloud.schedule(10000)
        // No pull happened: fetch the current home document directly.
        if (Cloud.cfg.lastPull == before) Cloud.cfg.homeId?.let { refreshHome(it) }
        withContext(Dispatchers.Main) { onForegroundListen() }
        Sharing.onForeground()
    }
    Cloud.resume()
}
