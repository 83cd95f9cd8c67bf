/*
 * Suspends until op is completed, then returns its Int.
 */
package com.mivovo.ie.net

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitOperation(op: CompletableDeferred<Int>) = op.await()
