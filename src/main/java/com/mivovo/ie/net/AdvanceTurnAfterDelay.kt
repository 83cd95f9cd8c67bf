/*
 * Waits 400 milliseconds, then lets Ble move on to its next turn.
 */
package com.mivovo.ie.net

import kotlinx.coroutines.delay

private suspend fun advanceTurnAfterDelay() { delay(400); Ble.nextTurn() }
