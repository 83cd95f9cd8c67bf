package com.mivovo.ie.core

import com.mivovo.ie.core.FirmwareList.Release
import kotlinx.coroutines.sync.withLock

/** Run the update to [release] for [id]. */
suspend fun startUpdate(id: String, release: Release) {
    // Only one at a time: a second one waits until the busy one has finished.
    Updates.oneAtATime.withLock { Updates.run(id, release) }
}
