package com.mivovo.ie.core

import kotlinx.coroutines.sync.withLock

// React to a change notice for a home by fetching its document from the server.
suspend fun homeNotice(id: String) {
    // The fetch happens outside the lock. The state is checked again under the lock before
    // anything changes.
    val doc = Cloud.serverGet(id)
    if (doc == null) {
        // A failed fetch means removal only if this install still holds the home and was refused.
        Cloud.lock.withLock { if (Cloud.stillHolds(id) && Cloud.refused(id)) Cloud.removedFromHome() }
        return
    }
    if (!doc.exists()) { Cloud.lock.withLock { if (Cloud.cfg.homeId == id) Cloud.homeGone() }; return }
    // A different revision written by another install: adopt it.
    if ((doc.getLong("rev") ?: 0L) != Cloud.cfg.rev && doc.getString("by") != Cloud.cfg.install) {
        // An adopt that throws counts as not taken, so nothing is scheduled.
        val took = Cloud.lock.withLock { runCatching { Cloud.adopt(doc, true) }.getOrDefault(false) }
        if (took) Cloud.schedule(10000)
        return
    }
    // Same revision: only note the home when its people changed.
    if (Cloud.peopleOf(doc) != Cloud.peopleSig) Cloud.noteHome(doc)
}
