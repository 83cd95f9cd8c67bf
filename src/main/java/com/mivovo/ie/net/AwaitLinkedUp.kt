/*
 * Suspends until linked is completed, then returns its Boolean.
 */
package com.mivovo.ie.net

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitLinkedUp(linked: CompletableDeferred<Boolean>) = linked.await()
