package com.mivovo.ie.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Restarts the listen loop when in the foreground, then, once the live link connects, fetches the
 *  current home from the server if it is still selected and the user is signed in. */
suspend fun noteDevs() {
    withContext(Dispatchers.Main) {
        if (Cloud.foreground) Cloud.listen()
    }
    // Remembered so a home switched during the waits is not fetched.
    val pulledHome = Cloud.cfg.homeId ?: return
    delay(1500)
    // Gives up after 20 seconds if the live link never connects.
    withTimeoutOrNull(20_000) { LiveLink.connected.first { it } } ?: return
    if (Cloud.cfg.homeId == pulledHome && Cloud.signedIn()) Cloud.serverGet(pulledHome)
}
