/*
 * Suspends until link.chalIn is completed, then returns that string.
 */
package com.mivovo.ie.net

internal suspend fun awaitChallengeIn(link: Ble.Link): String = link.chalIn.await()
