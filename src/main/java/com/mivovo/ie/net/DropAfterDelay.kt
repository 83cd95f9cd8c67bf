package com.mivovo.ie.net

import kotlinx.coroutines.delay

/**
 * Cancelling the caller during the delay skips both removal and close.
 */
private suspend fun dropAfterDelay(afterMs: Long, id: String, link: Ble.Link) {
    // close only if this same link is still the registered one
    delay(afterMs)
    if (Ble.links.remove(id, link)) link.close()
}
