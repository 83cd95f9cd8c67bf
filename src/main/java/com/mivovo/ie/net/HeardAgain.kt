/*
 * Polls every 150 ms until tail is heard at or after since; it only returns true.
 */
package com.mivovo.ie.net

import kotlinx.coroutines.delay

private suspend fun heardAgain(tail: String, since: Long): Boolean {
    while ((Ble.heard[tail]?.second ?: 0L) < since) delay(150)
    return true
}
