/*
 * Suspends until pending is completed, and rethrows if it was completed exceptionally.
 */
package com.mivovo.ie.net

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitReply(pending: CompletableDeferred<BleFrames.Reply>): BleFrames.Reply =
    pending.await()
