/*
 * Waits one second longer than Sharing.STRAY_MS, then calls Sharing.kick.
 */
package com.mivovo.ie.core

import kotlinx.coroutines.delay

private suspend fun strayKick() {
    delay(Sharing.STRAY_MS + 1000)

    Sharing.kick()
}
