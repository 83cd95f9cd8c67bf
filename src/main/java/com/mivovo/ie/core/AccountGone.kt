package com.mivovo.ie.core

/** The account no longer exists: stop the push listener. */
internal suspend fun accountGone() {
    // Only the push listener is stopped here.
    Cloud.stopListening()
}
