package com.mivovo.ie.core

import kotlinx.coroutines.CoroutineScope

/** Runs [Cloud.pushLocked] with `false`. */
internal suspend fun CoroutineScope.uploadLocked() {
    // Passes false to pushLocked; this function takes no lock itself.
    Cloud.pushLocked(false)
}
