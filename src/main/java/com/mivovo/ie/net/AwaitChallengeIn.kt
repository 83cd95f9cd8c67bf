package com.mivovo.ie.net

/**
 * Suspends with no timeout of its own until chalIn completes.
 */
suspend fun awaitChallengeIn(link: Ble.Link): String = link.chalIn.await()
