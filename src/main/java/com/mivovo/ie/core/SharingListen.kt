/*
 * Polls for as long as the scope stays active. Each round refreshes this user's keys, then
 * reconciles, then sleeps for an interval chosen by link state.
 */
package com.mivovo.ie.core

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.listenForKeys() {
    while (isActive) {
        runCatching {
            Sharing.refreshMine()
        }
            .onFailure {
                Log.w("ie-share", "my keys", it)
            }
        // Still runs when refreshMine failed, because that failure was caught and logged above.
        runCatching {
            Sharing.reconcile()
        }
            .onFailure {
                Log.w("ie-share", "reconcile", it)
            }
        // the poll interval depends on whether the live link is connected
        delay(if (LiveLink.connected.value) Sharing.LOOP_LINKED_MS
                  else Sharing.LOOP_MS)
    }
}
